// Stand-in for the engine class XPathContextMajor: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.trans.XPathException;

public class XPathContextMajor extends XPathContextMinor {

    public XPathContextMajor(Controller controller) {
        this.controller = controller;
    }

    /**
     * currentComponent, temporaryOutputState and origin are only stored; no method here reads them
     * back.
     */
    private Component currentComponent;
    private int temporaryOutputState;

    public void openStackFrame(SlotManager map) {
        stackFrame = new StackFrame(map, new Sequence[map.getNumberOfVariables()]);
    }

    public void setStackFrame(SlotManager map, Sequence[] variables) {
        stackFrame = new StackFrame(map, variables);
    }

    @Override
    public void setLocalVariable(int slot, Sequence value) {
        stackFrame.getStackFrameValues()[slot] = value;
    }

    public void setCurrentMode(Component.M mode) {
        currentMode = mode;
    }

    public void setCurrentComponent(Component component) {
        currentComponent = component;
    }

    public void setTemporaryOutputState(int state) {
        temporaryOutputState = state;
    }

    public void setCurrentGroupIterator(GroupIterator iterator) {
        currentGroupIterator = iterator;
    }

    public void setCurrentRegexIterator(RegexIterator iterator) {
        currentRegexIterator = iterator;
    }

    public interface ThreadManager {
        void waitForChildThreads() throws XPathException;
    }

    private ContextOriginator origin;

    public void setOrigin(ContextOriginator origin) {
        this.origin = origin;
    }

    public static XPathContextMajor newThreadContext(XPathContextMinor prev) {
        XPathContextMajor context = prev.newContext();
        context.currentGroupIterator = prev.currentGroupIterator;
        context.currentRegexIterator = prev.currentRegexIterator;
        context.threadManager = prev.threadManager;
        return context;
    }
}
