// Stand-in for the engine class NoElementsSpaceStrippingRule: only what this project calls.
package net.sf.saxon.om;

public class NoElementsSpaceStrippingRule implements SpaceStrippingRule {

    private static final NoElementsSpaceStrippingRule INSTANCE = new NoElementsSpaceStrippingRule();

    public static NoElementsSpaceStrippingRule getInstance() {
        return INSTANCE;
    }
}
