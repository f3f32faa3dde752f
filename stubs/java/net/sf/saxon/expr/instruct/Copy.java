// Stand-in for the engine class Copy: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;

/**
 * Takes the element name and system id from the context item, which is assumed to be a node.
 */
public class Copy extends ElementCreator {

    private final boolean copyNamespaces;

    public Copy(boolean copyNamespaces) {
        this.copyNamespaces = copyNamespaces;
    }

    public boolean isCopyNamespaces() {
        return copyNamespaces;
    }

    @Override
    public ElementCreationDetails makeElementCreationDetails() {
        return new ElementCreationDetails() {
            @Override
            public NodeName getNodeName(XPathContext context) {
                return NameOfNode.makeName((NodeInfo) context.getContextItem());
            }

            @Override
            public String getSystemId(XPathContext context) {
                return ((NodeInfo) context.getContextItem()).getSystemId();
            }
        };
    }
}
