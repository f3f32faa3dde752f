// Stand-in for the engine class RootExpression: only what this project calls.
package net.sf.saxon.expr;

public class RootExpression extends Expression {
}
