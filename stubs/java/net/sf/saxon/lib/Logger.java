// Stand-in for the engine class Logger: only what this project calls.
package net.sf.saxon.lib;

public class Logger {

    public void info(String message) {
        System.err.println(message);
    }
}
