// Stand-in for the engine class SpaceStrippingRule: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.event.Receiver;

public interface SpaceStrippingRule {
    Receiver makeStripper(Receiver next);
}
