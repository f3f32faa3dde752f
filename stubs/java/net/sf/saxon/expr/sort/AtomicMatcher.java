// Stand-in for the engine class AtomicMatcher: only what this project calls.
package net.sf.saxon.expr.sort;

public interface AtomicMatcher {
}
