// Stand-in for the engine class QuitParsingException: only what this project calls.
package net.sf.saxon.trans;

public class QuitParsingException extends XPathException {

    private final boolean notifiedByConsumer;

    public QuitParsingException(boolean notifiedByConsumer) {
        super("The input was not read to its end");
        this.notifiedByConsumer = notifiedByConsumer;
    }

    public boolean isNotifiedByConsumer() {
        return notifiedByConsumer;
    }
}
