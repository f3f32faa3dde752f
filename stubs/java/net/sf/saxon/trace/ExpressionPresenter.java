// Stand-in for the engine class ExpressionPresenter: only what this project calls.
package net.sf.saxon.trace;

public class ExpressionPresenter {
}
