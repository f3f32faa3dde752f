package com.welromex.ee.validate;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * A SkipValidator does no validation: it strips the type annotations from the events it passes
 * on, so that elements become xs:untyped and attributes xs:untypedAtomic. It is used for content
 * matched by a wildcard with processContents="skip", for validation="strip", and as a filter in
 * its own right.
 */

public class SkipValidator extends ContentValidator {

    public SkipValidator(Receiver next) {
        super(next);
        setAnnotation(Untyped.INSTANCE);
    }

    @Override
    public SchemaType getSchemaType() {
        return Untyped.INSTANCE;
    }

    /**
     * The content of a skipped element is skipped too, so this validator serves the children
     */

    @Override
    protected ContentValidator getChildValidator() {
        return this;
    }

    @Override
    public AttributeMap validateAttributes(AttributeMap in, List<NamespaceBinding> additionalNamespaces) {
        List<AttributeInfo> list = new ArrayList<>(in.size());
        for (AttributeInfo att : in) {
            list.add(new AttributeInfo(att.getNodeName(), BuiltInAtomicType.UNTYPED_ATOMIC, att.getValue(),
                                       att.getLocation(), att.getProperties()));
        }
        return SequenceTool.attributeMapFromList(list);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        nextReceiver.startElement(elemName, Untyped.INSTANCE, validateAttributes(attributes, null),
                                  namespaces, location, properties);
    }
}
