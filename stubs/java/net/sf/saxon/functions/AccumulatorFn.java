// Stand-in for the engine class AccumulatorFn: only what this project calls.
package net.sf.saxon.functions;

public class AccumulatorFn {

    public enum Phase {
        BEFORE,
        AFTER,
        UNSPECIFIED
    }
}
