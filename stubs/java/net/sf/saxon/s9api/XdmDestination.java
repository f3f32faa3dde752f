// Stand-in for the engine class XdmDestination: only what this project calls.
package net.sf.saxon.s9api;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.tree.tiny.TinyBuilder;

public class XdmDestination implements Destination {

    private TinyBuilder builder;

    @Override
    public Receiver getReceiver(PipelineConfiguration pipe, SerializationProperties params) {
        builder = new TinyBuilder(pipe);
        return builder;
    }

    public XdmNode getXdmNode() {
        return builder == null || builder.getCurrentRoot() == null ? null : new XdmNode(builder.getCurrentRoot());
    }
}
