// Stand-in for the engine class SnapshotFn: only what this project calls.
package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.BuilderMonitor;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

public class SnapshotFn {

    public static List<NodeInfo> makeAncestorList(NodeInfo node) {
        List<NodeInfo> list = new ArrayList<>();
        for (NodeInfo a = node.getParent(); a != null; a = a.getParent()) {
            list.add(a);
        }
        return list;
    }

    /**
     * The node argument is ignored in this stub, which always builds a TinyTree; the engine takes
     * the tree model and system ID for the new tree from that node's root.
     */
    public static BuilderMonitor openAncestors(NodeInfo node, List<NodeInfo> ancestors, XPathContext context) throws XPathException {
        return openAncestors(ancestors, context.getController().makePipelineConfiguration());
    }

    private static BuilderMonitor openAncestors(List<NodeInfo> ancestors, PipelineConfiguration pipe) throws XPathException {
        BuilderMonitor monitor = new BuilderMonitor(new TinyBuilder(pipe));
        monitor.open();
        for (int i = ancestors.size() - 1; i >= 0; i--) {
            NodeInfo a = ancestors.get(i);
            if (a.getNodeKind() == Type.DOCUMENT) {
                monitor.startDocument(0);
            } else {
                List<AttributeInfo> atts = new ArrayList<>();
                SequenceIterator iter = a.iterateAttributeAxis(null);
                Item att;
                while ((att = iter.next()) != null) {
                    NodeInfo an = (NodeInfo) att;
                    atts.add(new AttributeInfo(NameOfNode.makeName(an), (SimpleType) an.getSchemaType(),
                                               an.getUnicodeStringValue().toString(), Loc.NONE, 0));
                }
                NamespaceMap ns = a.getAllNamespaces();
                monitor.startElement(NameOfNode.makeName(a), a.getSchemaType(), SequenceTool.attributeMapFromList(atts),
                                     ns == null ? NamespaceMap.emptyMap() : ns, Loc.NONE, 0);
            }
        }
        return monitor;
    }

    public static void closeAncestors(List<NodeInfo> ancestors, Receiver out) throws XPathException {
        for (NodeInfo a : ancestors) {
            if (a.getNodeKind() == Type.DOCUMENT) {
                out.endDocument();
            } else {
                out.endElement();
            }
        }
        out.close();
    }

    public static Sequence snapshotSingle(Item item) {
        if (!(item instanceof NodeInfo)) {
            return item;
        }
        NodeInfo node = (NodeInfo) item;
        try {
            List<NodeInfo> ancestors = makeAncestorList(node);
            BuilderMonitor monitor = openAncestors(ancestors, node.getConfiguration().makePipelineConfiguration());
            monitor.markNextNode(node.getNodeKind());
            node.copy(monitor, CopyOptions.ALL_NAMESPACES, Loc.NONE);
            closeAncestors(ancestors, monitor);
            return monitor.getMarkedNode();
        } catch (XPathException e) {
            throw new UncheckedXPathException(e);
        }
    }
}
