// Stand-in for the engine class FixedElement: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeName;

/**
 * Gives a fixed element name and the static base URI as the system id.
 */
public class FixedElement extends ElementCreator {

    private final NodeName elementName;

    public FixedElement(NodeName elementName) {
        this.elementName = elementName;
    }

    public NodeName getFixedElementName() {
        return elementName;
    }

    @Override
    public ElementCreationDetails makeElementCreationDetails() {
        return new ElementCreationDetails() {
            @Override
            public NodeName getNodeName(XPathContext context) {
                return elementName;
            }

            @Override
            public String getSystemId(XPathContext context) {
                return getStaticBaseURIString();
            }
        };
    }
}
