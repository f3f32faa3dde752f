// Stand-in for the engine class XNodeType: only what this project calls.
package net.sf.saxon.type.gnode;

import java.util.Optional;
import net.sf.saxon.om.GNode;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.nodetest.NodePredicate;
import net.sf.saxon.pattern.nodetest.NodeTest;
import net.sf.saxon.pattern.qname.QNameTest;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

public abstract class XNodeType extends NodeTest implements NodePredicate, GNodeType {
    public abstract QNameTest getAllowedNodeNames();

    public abstract StructuredQName getNodeName();

    public int getRequiredFingerprint(int nodeKind) {
        return -1;
    }

    public SchemaType getContentType() {
        return AnyType.INSTANCE;
    }

    /**
     * Fixed at 0.5 here for every subtype, unlike Saxon, which follows the XSLT rules: -0.5 for a
     * bare kind test and 0 for a plain name test.
     */
    public double getDefaultPriority() {
        return 0.5;
    }

    public int getPrimitiveType() {
        return Type.NODE;
    }

    public String getBasicAlphaCode() {
        return "N";
    }

    @Override
    public boolean test(GNode node) {
        return matches(node);
    }

    public Optional<String> explainMismatch(Item item, TypeHierarchy th) {
        if (!(item instanceof NodeInfo)) {
            return Optional.of("The supplied value is not a node");
        }
        return Optional.empty();
    }
}
