// Stand-in for the engine class SpaceStrippingRule: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

public interface SpaceStrippingRule {
    Receiver makeStripper(Receiver next);

    default void export(ExpressionPresenter presenter) throws XPathException {
    }
}
