// Stand-in for the engine class QNameException: only what this project calls.
package net.sf.saxon.om;

public class QNameException extends Exception {

    public QNameException(String message) {
        super(message);
    }
}
