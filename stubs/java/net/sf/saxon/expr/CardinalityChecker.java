// Stand-in for the engine class CardinalityChecker: only what this project calls.
package net.sf.saxon.expr;

import java.util.function.Supplier;
import net.sf.saxon.expr.parser.RoleDiagnostic;

public class CardinalityChecker extends Expression {

    /**
     * Unlike the engine's class, this stub does not list base in operands(), so typeCheck,
     * optimize and export never reach it.
     */
    private final Expression base;
    private final int requiredCardinality;
    private final Supplier<RoleDiagnostic> role;

    private CardinalityChecker(Expression base, int requiredCardinality, Supplier<RoleDiagnostic> role) {
        this.base = base;
        this.requiredCardinality = requiredCardinality;
        this.role = role;
    }

    public static Expression makeCardinalityChecker(Expression base, int requiredCardinality, Supplier<RoleDiagnostic> role) {
        return new CardinalityChecker(base, requiredCardinality, role);
    }
}
