// Stand-in for the engine class MissingComponentException: only what this project calls.
package net.sf.saxon.type;

public class MissingComponentException extends RuntimeException {
    public MissingComponentException() {
    }

    public MissingComponentException(String message) {
        super(message);
    }
}
