// Stand-in for the engine class NoElementsSpaceStrippingRule: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.event.Receiver;

public class NoElementsSpaceStrippingRule implements SpaceStrippingRule {

    public static final NoElementsSpaceStrippingRule INSTANCE = new NoElementsSpaceStrippingRule();

    public static NoElementsSpaceStrippingRule getInstance() {
        return INSTANCE;
    }

    @Override
    public Receiver makeStripper(Receiver next) {
        return next;
    }
}
