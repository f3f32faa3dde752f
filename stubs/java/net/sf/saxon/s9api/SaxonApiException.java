// Stand-in for the engine class SaxonApiException: only what this project calls.
package net.sf.saxon.s9api;

public class SaxonApiException extends Exception {

    public SaxonApiException(Throwable cause) {
        super(cause);
    }

    public SaxonApiException(String message) {
        super(message);
    }
}
