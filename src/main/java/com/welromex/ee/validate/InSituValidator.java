package com.welromex.ee.validate;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.nodetest.AnyGNode;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * An InSituValidator validates a tree that has been changed by XQuery Update, and puts the type
 * annotations that validation assigns onto the nodes of the tree itself. The tree is sent through
 * the schema's validator; the annotations of the validated elements and attributes are collected,
 * and then set on the elements and attributes of the tree in document order.
 */

public class InSituValidator {

    private final MutableNodeInfo root;
    private final Schema schema;
    private final int validationMode;
    private final List<SchemaType> elementTypes = new ArrayList<>();
    private final List<AttributeMap> attributeTypes = new ArrayList<>();

    /**
     * Create an InSituValidator
     *
     * @param root           the root of the tree: a document or element node
     * @param schema         the schema to validate against
     * @param validationMode strict or lax
     */

    public InSituValidator(MutableNodeInfo root, Schema schema, int validationMode) {
        this.root = root;
        this.schema = schema;
        this.validationMode = validationMode;
    }

    /**
     * Validate the tree and annotate its nodes
     *
     * @throws XPathException if the tree is invalid
     */

    public void validate() throws XPathException {
        PipelineConfiguration pipe = root.getConfiguration().makePipelineConfiguration();
        Receiver collector = new Sink(pipe) {
            @Override
            public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                                     NamespaceMap namespaces, Location location, int properties) {
                elementTypes.add(type);
                attributeTypes.add(attributes);
            }
        };
        ParseOptions options = new ParseOptions().withSchemaValidationMode(validationMode);
        Receiver validator;
        if (root.getNodeKind() == Type.DOCUMENT) {
            validator = schema.getDocumentValidator(collector, root.getSystemId(), options, Loc.NONE);
        } else {
            options = options.withTopLevelElement(NameOfNode.makeName(root).getStructuredQName());
            validator = schema.getElementValidator(collector, options, Loc.NONE);
        }
        validator.open();
        root.copy(validator, CopyOptions.ALL_NAMESPACES, Loc.NONE);
        validator.close();
        annotate(root, 0);
    }

    /**
     * Annotate a node and its descendants
     *
     * @param node  the node
     * @param index the position, in document order, of the next element to be annotated
     * @return the position of the element following the node and its descendants
     */

    private int annotate(NodeInfo node, int index) {
        if (node.getNodeKind() == Type.ELEMENT) {
            ((MutableNodeInfo) node).setTypeAnnotation(elementTypes.get(index));
            AttributeMap validated = attributeTypes.get(index++);
            SequenceIterator attributes = node.iterateAttributeAxis(AnyGNode.TEST);
            Item att;
            while ((att = attributes.next()) != null) {
                AttributeInfo info = validated.get(NameOfNode.makeName((NodeInfo) att));
                if (info != null) {
                    ((MutableNodeInfo) att).setTypeAnnotation(info.getType());
                }
            }
        }
        SequenceIterator children = node.iterateChildAxis(AnyGNode.TEST);
        Item child;
        while ((child = children.next()) != null) {
            index = annotate((NodeInfo) child, index);
        }
        return index;
    }
}
