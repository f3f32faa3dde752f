// Stand-in for the engine class QNameTest: only what this project calls.
package net.sf.saxon.pattern.qname;

public interface QNameTest {
}
