// Stand-in for the engine class NextMatch: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public class NextMatch extends Expression {
}
