// Stand-in for the engine class SpaceStrippingRule: only what this project calls.
package net.sf.saxon.om;

public interface SpaceStrippingRule {
}
