// Stand-in for the engine class XPathContextMinor: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.regex.RegexIterator;

public class XPathContextMinor implements XPathContext {

    protected Controller controller;
    private FocusIterator currentIterator;
    protected Component.M currentMode;
    protected StackFrame stackFrame = new StackFrame(new SlotManager(), new Sequence[0]);

    @Override
    public Configuration getConfiguration() {
        return controller.getConfiguration();
    }

    @Override
    public Controller getController() {
        return controller;
    }

    @Override
    public XPathContextMinor newMinorContext() {
        XPathContextMinor minor = new XPathContextMinor();
        minor.controller = controller;
        minor.currentIterator = currentIterator;
        minor.stackFrame = stackFrame;
        minor.currentMode = currentMode;
        return minor;
    }

    @Override
    public void setCurrentIterator(FocusIterator iterator) {
        currentIterator = iterator;
    }

    @Override
    public FocusIterator getCurrentIterator() {
        return currentIterator;
    }

    @Override
    public XPathContextMajor newContext() {
        XPathContextMajor major = new XPathContextMajor(controller);
        major.setCurrentIterator(currentIterator);
        major.stackFrame = stackFrame;
        major.currentMode = currentMode;
        return major;
    }

    @Override
    public Component.M getCurrentMode() {
        return currentMode;
    }

    @Override
    public XPathContextMajor newCleanContext() {
        return new XPathContextMajor(controller);
    }

    @Override
    public StackFrame getStackFrame() {
        return stackFrame;
    }

    protected GroupIterator currentGroupIterator;
    protected RegexIterator currentRegexIterator;

    @Override
    public GroupIterator getCurrentGroupIterator() {
        return currentGroupIterator;
    }

    @Override
    public RegexIterator getCurrentRegexIterator() {
        return currentRegexIterator;
    }

    protected XPathContextMajor.ThreadManager threadManager;

    @Override
    public Item getContextItem() {
        return currentIterator == null ? null : currentIterator.current();
    }

    /**
     * Returns 0 when there is no focus, whereas Saxon raises XPDY0002 because the context item is
     * absent.
     */
    @Override
    public int getLast() {
        return currentIterator == null ? 0 : currentIterator.getLength();
    }

    @Override
    public XPathContextMajor.ThreadManager getThreadManager() {
        return threadManager;
    }

    @Override
    public void setLocalVariable(int slot, Sequence value) {
        stackFrame.getStackFrameValues()[slot] = value;
    }
}
