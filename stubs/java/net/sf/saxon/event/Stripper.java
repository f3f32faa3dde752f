// Stand-in for the engine class Stripper: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.SpaceStrippingRule;

public class Stripper extends ProxyReceiver {

    public Stripper(SpaceStrippingRule rule, Receiver next) {
        super(rule.makeStripper(next));
    }
}
