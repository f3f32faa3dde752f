// Stand-in for the engine class UnionQNameTest: only what this project calls.
package net.sf.saxon.pattern;

import java.util.ArrayList;
import java.util.List;
import net.sf.saxon.pattern.qname.QNameTest;

public class UnionQNameTest implements QNameTest {
    private final List<QNameTest> tests;

    public UnionQNameTest(List<QNameTest> tests) {
        this.tests = new ArrayList<>(tests);
    }
}
