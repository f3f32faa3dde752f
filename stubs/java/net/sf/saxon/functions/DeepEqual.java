// Stand-in for the engine class DeepEqual: only what this project calls.
package net.sf.saxon.functions;

public class DeepEqual {

    public static class DeepEqualOptions {
    }
}
