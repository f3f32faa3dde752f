// Stand-in for the engine class NodeFactory: only what this project calls.
package net.sf.saxon.tree.linked;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.type.SchemaType;

public interface NodeFactory {

    ElementImpl makeElementNode(NodeInfo parent, NodeName nodeName, SchemaType elementType, boolean isNilled,
                                AttributeMap attlist, NamespaceMap namespaces, PipelineConfiguration pipe,
                                Location locationId, int sequenceNumber);
}
