// Stand-in for the engine class CopyOptions: only what this project calls.
package net.sf.saxon.om;

public final class CopyOptions {

    public static final int ALL_NAMESPACES = 2;

    private CopyOptions() {
    }
}
