// Stand-in for the engine class NamedXNodeType: only what this project calls.
package net.sf.saxon.type.gnode;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.qname.QNameTest;
import net.sf.saxon.pattern.qname.SpecificQNameTest;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;

/**
 * When built from a QNameTest, name is null, so matches checks only the node kind and never
 * consults the name test, unlike Saxon, which applies the name test.
 */
public class NamedXNodeType extends XNodeType {

    private final int kind;
    private final StructuredQName name;
    private final Configuration config;

    private QNameTest nameTest;
    private SchemaType contentType = AnyType.INSTANCE;

    public NamedXNodeType(int kind, StructuredQName name, Configuration config) {
        this.kind = kind;
        this.name = name;
        this.config = config;
    }

    public NamedXNodeType(int kind, QNameTest nameTest, SchemaType contentType, boolean nillable, Configuration config) {
        this(kind, (StructuredQName) null, config);
        this.nameTest = nameTest;
        this.contentType = contentType;
    }

    public static NamedXNodeType make(int kind, NamespaceUri uri, String localName, Configuration config) {
        return new NamedXNodeType(kind, new StructuredQName("", uri, localName), config);
    }

    @Override
    public QNameTest getAllowedNodeNames() {
        return nameTest != null ? nameTest : new SpecificQNameTest(name, config.getNamePool());
    }

    @Override
    public SchemaType getContentType() {
        return contentType;
    }

    @Override
    public StructuredQName getNodeName() {
        return name;
    }

    @Override
    public boolean matches(Item item) {
        return item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == kind
                && (name == null || ((NodeInfo) item).getLocalPart().equals(name.getLocalPart())
                && ((NodeInfo) item).getNamespaceUri().equals(name.getNamespaceUri()));
    }
}
