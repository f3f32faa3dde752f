// Stand-in for the engine class Operand: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class Operand {

    private final Expression parentExpression;
    private Expression childExpression;
    private final OperandRole role;
    private OperandUsage usage;

    public Operand(Expression parentExpression, Expression childExpression, OperandRole role) {
        this.parentExpression = parentExpression;
        this.childExpression = childExpression;
        this.role = role;
        if (childExpression != null) {
            childExpression.setParentExpression(parentExpression);
        }
    }

    public Expression getChildExpression() {
        return childExpression;
    }

    /**
     * Only stores the child and re-parents it; Saxon also resets the parent's cached static
     * properties when the child changes.
     */
    public void setChildExpression(Expression childExpression) {
        this.childExpression = childExpression;
        if (childExpression != null) {
            childExpression.setParentExpression(parentExpression);
        }
    }

    public OperandUsage getUsage() {
        return usage != null ? usage : role.getUsage();
    }

    public void setUsage(OperandUsage usage) {
        this.usage = usage;
    }

    /**
     * Gives only ABSORPTION or NAVIGATION; Saxon also answers TRANSMISSION for item types that are
     * neither plain nor node or any-item types.
     */
    public static OperandUsage typeDeterminedUsage(ItemType type) {
        return type.isPlainType() ? OperandUsage.ABSORPTION : OperandUsage.NAVIGATION;
    }

    public boolean setsNewFocus() {
        return role.setsNewFocus();
    }

    public boolean hasSameFocus() {
        return role.hasSameFocus();
    }

    public boolean isHigherOrder() {
        return role.isHigherOrder();
    }

    public void typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {
        setChildExpression(childExpression.typeCheck(visitor, contextItemType));
    }
}
