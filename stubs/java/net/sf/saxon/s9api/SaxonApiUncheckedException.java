// Stand-in for the engine class SaxonApiUncheckedException: only what this project calls.
package net.sf.saxon.s9api;

public class SaxonApiUncheckedException extends RuntimeException {

    public SaxonApiUncheckedException(Throwable cause) {
        super(cause);
    }
}
