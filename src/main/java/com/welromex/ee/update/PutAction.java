package com.welromex.ee.update;

import java.util.Properties;
import java.util.Set;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XPathException;

/**
 * A pending update action for fn:put(): the node is serialized to the given URI once all other updates
 * have been applied.
 */
public class PutAction extends PendingUpdateAction {

    private final NodeInfo node;
    private final String uri;

    /**
     * Create a PutAction
     *
     * @param node the document or element node to be written
     * @param uri  the absolute URI of the destination
     */
    public PutAction(NodeInfo node, String uri) {
        this.node = node;
        this.uri = uri;
    }

    @Override
    public void apply(XPathContext context, Set<MutableNodeInfo> affectedRootSet) throws XPathException {
        PipelineConfiguration pipe = context.getConfiguration().makePipelineConfiguration();
        Receiver out = context.getConfiguration().getSerializerFactory().getReceiver(
                new StreamResult(uri), new SerializationProperties(new Properties()), pipe);
        try {
            out.open();
            node.copy(out, CopyOptions.ALL_NAMESPACES, Loc.NONE);
        } finally {
            out.close();
        }
    }

    @Override
    public NodeInfo getTargetNode() {
        return node;
    }

    @Override
    public int getApplyPhase() {
        return 6;
    }
}
