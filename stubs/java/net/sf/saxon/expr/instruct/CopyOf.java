// Stand-in for the engine class CopyOf: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class CopyOf extends Expression {

    private final Operand selectOp;
    private final boolean copyNamespaces;
    private final int validation;
    private final SchemaType schemaType;
    private final boolean rejectDuplicateAttributes;
    private boolean copyForUpdate;

    public CopyOf(Expression select, boolean copyNamespaces, int validation, SchemaType schemaType,
                  boolean rejectDuplicateAttributes) {
        this.selectOp = new Operand(this, select, OperandRole.ATOMIC_SEQUENCE);
        this.copyNamespaces = copyNamespaces;
        this.validation = validation;
        this.schemaType = schemaType;
        this.rejectDuplicateAttributes = rejectDuplicateAttributes;
    }

    public void setCopyForUpdate(boolean forUpdate) {
        copyForUpdate = forUpdate;
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(selectOp);
    }

    public boolean isCopyNamespaces() {
        return copyNamespaces;
    }

    /**
     * Always false here; Saxon sets this from the copy-accumulators attribute.
     */
    public boolean isCopyAccumulators() {
        return false;
    }

    public int getValidationAction() {
        return validation;
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    /**
     * Performs no schema validation here: a given type is returned as is, preserve keeps the
     * node's type, and any other mode gives xs:untypedAtomic.
     */
    public static SchemaType validateAttribute(Schema schema, NodeInfo node, SimpleType type, int validation,
                                               XPathContext context) throws XPathException {
        if (type != null) {
            return type;
        }
        return validation == Validation.PRESERVE ? node.getSchemaType() : BuiltInAtomicType.UNTYPED_ATOMIC;
    }
}
