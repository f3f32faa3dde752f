// Stand-in for the engine class XPathContext: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.om.FocusIterator;

public interface XPathContext {

    Configuration getConfiguration();

    Controller getController();

    XPathContextMinor newMinorContext();

    void setCurrentIterator(FocusIterator iterator);

    FocusIterator getCurrentIterator();
}
