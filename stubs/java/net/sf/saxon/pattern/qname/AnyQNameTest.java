// Stand-in for the engine class AnyQNameTest: only what this project calls.
package net.sf.saxon.pattern.qname;

public final class AnyQNameTest implements QNameTest {

    private static final AnyQNameTest INSTANCE = new AnyQNameTest();

    public static AnyQNameTest getInstance() {
        return INSTANCE;
    }
}
