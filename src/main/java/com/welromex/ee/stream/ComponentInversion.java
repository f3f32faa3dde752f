package com.welromex.ee.stream;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.trans.XPathException;

/**
 * The inversion of the body of a component, a template rule or a streamable function, together
 * with the stack frame that the body's local variables need.
 */
public class ComponentInversion {

    private final Expression body;
    private SlotManager stackFrame;
    private Inversion inversion;

    /**
     * Create the inversion of a body; it is made by invert()
     *
     * @param body the body of the component
     */
    public ComponentInversion(Expression body) {
        this.body = body;
    }

    public void setStackFrame(SlotManager stackFrame) {
        this.stackFrame = stackFrame;
    }

    /**
     * Invert the body, if it is streamable
     *
     * @param streamable true if the body has been found streamable; if false, nothing is done
     * @throws XPathException if inversion is not possible
     */
    public void invert(boolean streamable) throws XPathException {
        if (streamable) {
            inversion = Inversion.invertExpression(body, false);
        }
    }

    /**
     * Make a watch that evaluates the body for its anchor node
     *
     * @param watchManager the WatchManager
     * @param out          the feed that receives the results
     * @param context      the dynamic context; unless its stack frame is already the component's
     *                     (as for a function whose arguments have been bound), one is opened
     * @return the watch
     * @throws XPathException if the body was not inverted, because it is not streamable
     */
    public Watch getWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        if (inversion == null) {
            throw new XPathException("The component body " + body.toShortString() + " is not streamable", "XTSE3430");
        }
        XPathContext c = context;
        if (stackFrame != null && context.getStackFrame().getStackFrameMap() != stackFrame) {
            XPathContextMajor major = context.newContext();
            major.openStackFrame(stackFrame);
            c = major;
        }
        return inversion.getWatch(watchManager, out, c);
    }
}
