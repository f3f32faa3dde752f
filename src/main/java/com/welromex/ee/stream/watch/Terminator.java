package com.welromex.ee.stream.watch;

import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;

/**
 * Handed to a watch or feed when it is opened, so that it can stop the stream once its result is
 * known. A feed calls terminate() only after the WatchManager has said that an early exit is
 * allowed.
 */
public class Terminator {

    /**
     * Stop reading the input: the exception thrown travels back through the event pipeline to
     * whoever started the parse, which treats it as a normal end.
     *
     * @throws XPathException always, a QuitParsingException
     */
    public void terminate() throws XPathException {
        throw new QuitParsingException(true);
    }
}
