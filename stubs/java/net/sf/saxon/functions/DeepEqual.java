// Stand-in for the engine class DeepEqual: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.StringValue;

public class DeepEqual extends SystemFunction {

    public static class DeepEqualOptions {

        private final String collation;

        public DeepEqualOptions(MapItem options, XPathContext context, int version) throws XPathException {
            GroundedValue value = options.get(new StringValue("collation"));
            collation = value == null ? null : value.head().getStringValue();
        }
    }

    public static boolean deepEqual(SequenceIterator op1, SequenceIterator op2, XPathContext context,
                                    DeepEqualOptions options) throws XPathException {
        while (true) {
            Item a = op1.next();
            Item b = op2.next();
            if (a == null || b == null) {
                return a == b;
            }
            if (!itemsEqual(a, b, context, options)) {
                return false;
            }
        }
    }

    private static boolean itemsEqual(Item a, Item b, XPathContext context, DeepEqualOptions options) throws XPathException {
        if (a instanceof AtomicValue && b instanceof AtomicValue) {
            return ((AtomicValue) a).isNaN() && ((AtomicValue) b).isNaN()
                    || ((AtomicValue) a).getXPathMatchKey(CodepointCollator.getInstance(), context.getImplicitTimezone(), 31)
                    .equals(((AtomicValue) b).getXPathMatchKey(CodepointCollator.getInstance(), context.getImplicitTimezone(), 31));
        }
        if (a instanceof NodeInfo && b instanceof NodeInfo) {
            NodeInfo n = (NodeInfo) a;
            NodeInfo m = (NodeInfo) b;
            if (n.getNodeKind() != m.getNodeKind() || !n.getLocalPart().equals(m.getLocalPart())
                    || !n.getNamespaceUri().equals(m.getNamespaceUri())) {
                return false;
            }
            if (n.getNodeKind() == Type.ELEMENT || n.getNodeKind() == Type.DOCUMENT) {
                // Attributes and children are compared pairwise in axis order, unlike
                // fn:deep-equal, which ignores attribute order and skips comment and
                // processing-instruction children.
                return deepEqual(n.iterateAttributeAxis(null), m.iterateAttributeAxis(null), context, options)
                        && deepEqual(n.iterateChildAxis(null), m.iterateChildAxis(null), context, options);
            }
            return n.getStringValue().equals(m.getStringValue());
        }
        // Maps and arrays compare by identity here, whereas fn:deep-equal compares maps and arrays
        // entry by entry.
        return a == b;
    }

    @Override
    public String getStreamerName() {
        return "DeepEqual";
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return BooleanValue.get(deepEqual(arguments[0].iterate(), arguments[1].iterate(), context, null));
    }
}
