package com.welromex.ee.schema;

import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * A field of an identity constraint (key, keyref, or unique): the XPath expression that selects, from
 * each node chosen by the selector, the node whose value contributes to the key.
 */

public class IdentityField extends FieldOrSelector {

    private BuiltInAtomicType builtInBaseType;
    private boolean listValued;

    /**
     * Create a field
     *
     * @param xpath the XPath expression that selects the field, as written
     */

    public IdentityField(String xpath) {
        setXPath(xpath);
    }

    /**
     * Get the cardinality of the field expression, as established when it was type-checked
     *
     * @param visitor the expression visitor used for type-checking
     * @param contextInfo the static type of the nodes chosen by the selector
     * @return the static cardinality of the field expression
     */

    public int getCardinality(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) {
        return getSelectExpression().getCardinality();
    }

    /**
     * Record the built-in type of the values that the field is known to select
     *
     * @param type       the built-in atomic type from which the field's type is derived
     * @param listValued true if the field has a list type, whose values are sequences of this type
     */

    public void setBuiltInBaseType(BuiltInAtomicType type, boolean listValued) {
        this.builtInBaseType = type;
        this.listValued = listValued;
    }

    /**
     * Get the built-in type of the values that the field is known to select
     *
     * @return the built-in base type, or null if it is not known statically
     */

    public BuiltInAtomicType getBuiltInBaseType() {
        return builtInBaseType;
    }

    /**
     * Ask whether the field has a list type
     *
     * @return true if the values of the field are lists
     */

    public boolean isListValued() {
        return listValued;
    }
}
