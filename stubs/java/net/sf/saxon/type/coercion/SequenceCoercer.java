// Stand-in for the engine class SequenceCoercer: only what this project calls.
package net.sf.saxon.type.coercion;

import java.util.function.Supplier;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.type.ItemType;

public class SequenceCoercer extends Expression {

    private final Operand operand;
    private final ItemType requiredType;
    private final CoercionPlan plan;
    private final Supplier<RoleDiagnostic> roleSupplier;

    public SequenceCoercer(Expression base, ItemType requiredType, CoercionPlan plan, Supplier<RoleDiagnostic> roleSupplier) {
        this.operand = new Operand(this, base, OperandRole.SAME_FOCUS_ACTION);
        this.requiredType = requiredType;
        this.plan = plan;
        this.roleSupplier = roleSupplier;
    }

    public Operand getOperand() {
        return operand;
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(operand);
    }

    @Override
    public ItemType getItemType() {
        return requiredType;
    }

    public CoercionPlan getCoercionPlan() {
        return plan;
    }

    public Supplier<RoleDiagnostic> getRoleSupplier() {
        return roleSupplier;
    }
}
