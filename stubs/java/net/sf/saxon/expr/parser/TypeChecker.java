// Stand-in for the engine class TypeChecker: only what this project calls.
package net.sf.saxon.expr.parser;

import java.util.function.Supplier;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

public class TypeChecker {

    public Expression staticTypeCheck(Expression supplied, SequenceType req, Supplier<RoleDiagnostic> role,
                                      ExpressionVisitor visitor) throws XPathException {
        return supplied;
    }
}
