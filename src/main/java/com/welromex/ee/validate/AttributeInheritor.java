package com.welromex.ee.validate;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * The AttributeInheritor stands at the start of the validation pipeline. It remembers the start tag
 * of the element now being started, and the attributes that the validators have found to be
 * inheritable (XSD 1.1) on each open element. From these it builds the element that the conditions
 * of type alternatives are evaluated against: the element with its own attributes and the
 * attributes it inherits from its ancestors.
 */

public class AttributeInheritor extends ProxyReceiver {

    private final List<AttributeMap> inheritable = new ArrayList<>();
    private NodeName elementName;
    private AttributeMap attributes;
    private NamespaceMap namespaces;

    public AttributeInheritor(Receiver next) {
        super(next);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        this.elementName = elemName;
        this.attributes = attributes;
        this.namespaces = namespaces;
        inheritable.add(EmptyAttributeMap.INSTANCE);
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        super.endElement();
        inheritable.remove(inheritable.size() - 1);
    }

    /**
     * Notify an attribute of the element now being started that is inheritable by its descendants
     *
     * @param name       the attribute name
     * @param value      the attribute value
     * @param location   the location of the attribute
     * @param properties the properties of the attribute
     */

    public void notifyInheritableAttribute(NodeName name, String value, Location location, int properties) {
        int top = inheritable.size() - 1;
        inheritable.set(top, inheritable.get(top).put(
                new AttributeInfo(name, BuiltInAtomicType.UNTYPED_ATOMIC, value, location, properties)));
    }

    /**
     * Make an untyped, parentless copy of the element now being started, holding its own attributes
     * and those it inherits: on a name clash the attribute of the element itself, or of the nearest
     * ancestor, wins.
     *
     * @param pipe the pipeline configuration
     * @return the element node
     * @throws XPathException if the element cannot be built
     */

    public NodeInfo makeElementWithInheritedAttributes(PipelineConfiguration pipe) throws XPathException {
        AttributeMap all = EmptyAttributeMap.INSTANCE;
        for (AttributeInfo att : attributes) {
            all = all.put(new AttributeInfo(att.getNodeName(), BuiltInAtomicType.UNTYPED_ATOMIC, att.getValue(),
                                            att.getLocation(), att.getProperties()));
        }
        for (int i = inheritable.size() - 2; i >= 0; i--) {
            for (AttributeInfo att : inheritable.get(i)) {
                if (all.get(att.getNodeName()) == null) {
                    all = all.put(att);
                }
            }
        }
        TinyBuilder builder = new TinyBuilder(pipe);
        builder.open();
        builder.startElement(elementName, Untyped.INSTANCE, all,
                             namespaces, Loc.NONE, ReceiverOption.NONE);
        builder.endElement();
        builder.close();
        return builder.getCurrentRoot();
    }
}
