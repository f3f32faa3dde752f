// Stand-in for the engine class NodeKindType: only what this project calls.
package net.sf.saxon.type.gnode;

import net.sf.saxon.om.GNode;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.nodetest.NodeTest;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;

public class NodeKindType extends NodeTest {

    public static final NodeKindType ELEMENT = new NodeKindType(Type.ELEMENT);
    public static final NodeKindType DOCUMENT = new NodeKindType(Type.DOCUMENT);
    public static final NodeKindType ATTRIBUTE = new NodeKindType(Type.ATTRIBUTE);
    public static final NodeKindType TEXT = new NodeKindType(Type.TEXT);
    public static final NodeKindType COMMENT = new NodeKindType(Type.COMMENT);
    public static final NodeKindType PROCESSING_INSTRUCTION = new NodeKindType(Type.PROCESSING_INSTRUCTION);

    private final int kind;

    private NodeKindType(int kind) {
        this.kind = kind;
    }

    @Override
    public UType getUType() {
        switch (kind) {
            case Type.DOCUMENT:
                return UType.DOCUMENT;
            case Type.ATTRIBUTE:
                return UType.ATTRIBUTE;
            case Type.TEXT:
                return UType.TEXT;
            case Type.COMMENT:
                return UType.COMMENT;
            case Type.PROCESSING_INSTRUCTION:
                return UType.PI;
            // A namespace kind, or any other kind not listed, falls to the element UType in this
            // stub, unlike Saxon, which has a separate namespace UType.
            default:
                return UType.ELEMENT;
        }
    }

    @Override
    public boolean matches(Item item) {
        return item instanceof GNode && ((GNode) item).getNodeKind() == kind;
    }

    public static NodeKindType of(int kind) {
        return kind == Type.DOCUMENT ? DOCUMENT : kind == Type.ATTRIBUTE ? ATTRIBUTE : kind == Type.ELEMENT ? ELEMENT : new NodeKindType(kind);
    }

    public static String describe(int kind) {
        switch (kind) {
            case Type.ELEMENT:
                return "element";
            case Type.ATTRIBUTE:
                return "attribute";
            case Type.TEXT:
                return "text";
            case Type.PROCESSING_INSTRUCTION:
                return "processing-instruction";
            case Type.COMMENT:
                return "comment";
            case Type.DOCUMENT:
                return "document";
            case Type.NAMESPACE:
                return "namespace";
            default:
                return "node";
        }
    }
}
