// Stand-in for the engine class CopyOf: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class CopyOf extends Expression {

    private final Expression select;
    private final boolean copyNamespaces;
    private final int validation;
    private final SchemaType schemaType;
    private final boolean rejectDuplicateAttributes;
    private boolean copyForUpdate;

    public CopyOf(Expression select, boolean copyNamespaces, int validation, SchemaType schemaType,
                  boolean rejectDuplicateAttributes) {
        this.select = select;
        this.copyNamespaces = copyNamespaces;
        this.validation = validation;
        this.schemaType = schemaType;
        this.rejectDuplicateAttributes = rejectDuplicateAttributes;
    }

    public void setCopyForUpdate(boolean forUpdate) {
        copyForUpdate = forUpdate;
    }

    public static SchemaType validateAttribute(Schema schema, NodeInfo node, SimpleType type, int validation,
                                               XPathContext context) throws XPathException {
        if (type != null) {
            return type;
        }
        return validation == Validation.PRESERVE ? node.getSchemaType() : BuiltInAtomicType.UNTYPED_ATOMIC;
    }
}
