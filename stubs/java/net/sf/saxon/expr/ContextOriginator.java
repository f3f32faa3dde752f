// Stand-in for the engine class ContextOriginator: only what this project calls.
package net.sf.saxon.expr;

public interface ContextOriginator {
}
