// Stand-in for the engine class DocumentInstr: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.type.SchemaType;

/**
 * Validation is fixed at preserve with no schema type, so isPreservingTypes is always true in this
 * stub.
 */
public class DocumentInstr extends Expression {

    private final Operand contentOp;
    private final int validation = Validation.PRESERVE;
    private SchemaType schemaType;

    public DocumentInstr(Expression content) {
        contentOp = new Operand(this, content, OperandRole.SAME_FOCUS_ACTION);
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(contentOp);
    }

    public boolean isPreservingTypes() {
        return validation == Validation.PRESERVE && schemaType == null;
    }

    public ParseOptions getValidationOptions() {
        return new ParseOptions().withSchemaValidationMode(validation).withTopLevelType(schemaType);
    }
}
