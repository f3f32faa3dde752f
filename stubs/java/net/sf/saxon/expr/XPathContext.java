// Stand-in for the engine class XPathContext: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.regex.RegexIterator;

public interface XPathContext {

    Configuration getConfiguration();

    Controller getController();

    XPathContextMinor newMinorContext();

    void setCurrentIterator(FocusIterator iterator);

    FocusIterator getCurrentIterator();

    XPathContextMajor newContext();

    Component.M getCurrentMode();

    XPathContextMajor newCleanContext();

    StackFrame getStackFrame();

    GroupIterator getCurrentGroupIterator();

    RegexIterator getCurrentRegexIterator();

    Item getContextItem();

    int getLast();

    XPathContextMajor.ThreadManager getThreadManager();

    default ResourceResolver getResourceResolver() {
        return getConfiguration().getResourceResolver();
    }

    void setLocalVariable(int slot, Sequence value);

    /**
     * Computes minutes east of UTC from the JVM default time zone at call time; Saxon takes it
     * from the controller's current date-time.
     */
    default int getImplicitTimezone() {
        return java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    default FocusIterator trackFocus(SequenceIterator iter) {
        FocusIterator focus = new FocusTrackingIterator(iter);
        setCurrentIterator(focus);
        return focus;
    }
}
