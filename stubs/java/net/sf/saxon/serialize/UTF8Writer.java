// Stand-in for the engine class UTF8Writer: only what this project calls.
package net.sf.saxon.serialize;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class UTF8Writer extends OutputStreamWriter {

    public UTF8Writer(OutputStream out) {
        super(out, StandardCharsets.UTF_8);
    }
}
