// Stand-in for the engine class Platform: only what this project calls.
package net.sf.saxon;

import java.io.InputStream;
import java.util.List;

public interface Platform {

    boolean isJava();

    InputStream locateResource(String name, List<String> messages);
}
