// Stand-in for the engine class Version: only what this project calls.
package net.sf.saxon;

import java.io.InputStream;
import java.util.List;

public final class Version {

    private Version() {
    }

    public static final Platform platform = new Platform() {

        @Override
        public boolean isJava() {
            return true;
        }

        @Override
        public InputStream locateResource(String name, List<String> messages) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            InputStream in = (loader == null ? Version.class.getClassLoader() : loader).getResourceAsStream(name);
            if (in == null) {
                messages.add("Resource " + name + " not found on the class path");
            }
            return in;
        }
    };

    public static String getProductName() {
        return "host-engine-stand-in";
    }

    public static String getProductVersion() {
        // Fixed here; Saxon returns its actual release version.
        return "0";
    }
}
