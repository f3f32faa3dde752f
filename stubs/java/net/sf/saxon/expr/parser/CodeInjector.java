// Stand-in for the engine class CodeInjector: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.expr.instruct.TemplateRule;

public interface CodeInjector {

    default void process(XQueryExpression expression) {
    }

    default void process(TemplateRule component) {
    }
}
