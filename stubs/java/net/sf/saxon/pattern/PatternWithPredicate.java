// Stand-in for the engine class PatternWithPredicate: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;

public interface PatternWithPredicate {

    Expression getPredicate();
}
