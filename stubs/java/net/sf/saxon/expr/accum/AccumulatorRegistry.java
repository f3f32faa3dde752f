// Stand-in for the engine class AccumulatorRegistry: only what this project calls.
package net.sf.saxon.expr.accum;

public class AccumulatorRegistry {
}
