// Stand-in for the engine class SequenceWriter: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

public abstract class SequenceWriter extends SequenceReceiver {

    private TinyBuilder builder;
    private int level;

    public SequenceWriter(PipelineConfiguration pipe) {
        super(pipe);
    }

    public abstract void write(Item item) throws XPathException;

    private void startNode() throws XPathException {
        if (level++ == 0) {
            // Always builds with a TinyBuilder, whereas the engine's SequenceWriter takes its
            // builder from the tree model it is configured with.
            builder = new TinyBuilder(getPipelineConfiguration());
            builder.open();
        }
    }

    private void endNode() throws XPathException {
        if (--level == 0) {
            builder.close();
            Item root = builder.getCurrentRoot();
            builder = null;
            write(root);
        }
    }

    private void writeLeaf(int kind, NodeName name, UnicodeString value) throws XPathException {
        Orphan orphan = new Orphan(getPipelineConfiguration().getConfiguration());
        orphan.setNodeKind((short) kind);
        orphan.setNodeName(name);
        orphan.setStringValue(value);
        write(orphan);
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        if (level == 0) {
            write(item);
        } else {
            builder.append(item, location, properties);
        }
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        startNode();
        builder.startDocument(properties);
    }

    @Override
    public void endDocument() throws XPathException {
        builder.endDocument();
        endNode();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        startNode();
        builder.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        builder.endElement();
        endNode();
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        if (level == 0) {
            writeLeaf(Type.TEXT, null, chars);
        } else {
            builder.characters(chars, location, properties);
        }
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        if (level == 0) {
            writeLeaf(Type.PROCESSING_INSTRUCTION, new NoNamespaceName(name), data);
        } else {
            builder.processingInstruction(name, data, location, properties);
        }
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        if (level == 0) {
            writeLeaf(Type.COMMENT, null, content);
        } else {
            builder.comment(content, location, properties);
        }
    }

    @Override
    public void close() {
    }
}
