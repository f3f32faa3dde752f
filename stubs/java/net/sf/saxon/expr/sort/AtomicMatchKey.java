// Stand-in for the engine class AtomicMatchKey: only what this project calls.
package net.sf.saxon.expr.sort;

public interface AtomicMatchKey {
}
