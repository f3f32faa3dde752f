/*
 * Returns the schema type of a single item as a schema component function: a node's type
 * annotation, or an atomic value's own atomic type. The empty sequence comes back for empty input,
 * for a node with no schema type, and for any item that is neither a node nor an atomic value.
 */
package com.welromex.ee.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;

public class SchemaTypeFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Only the first item of the argument is read.
        Item item = arguments[0].head();
        if (item==null) {
            return EmptySequence.INSTANCE;
        }
        if (item instanceof NodeInfo) {
            SchemaType type = ((NodeInfo) item).getSchemaType();
            if (type == null) {
                return EmptySequence.INSTANCE;
            }
            return type.getComponentAsFunction();
        } else if (item instanceof AtomicValue) {
            AtomicType type = ((AtomicValue) item).getItemType();
            return type.getComponentAsFunction();
        } else {
            return EmptySequence.INSTANCE;
        }
    }
}
