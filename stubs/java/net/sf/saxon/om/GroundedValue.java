// Stand-in for the engine class GroundedValue: only what this project calls.
package net.sf.saxon.om;

public interface GroundedValue extends Sequence {
}
