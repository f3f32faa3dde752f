// Stand-in for the engine class SequenceReceiver: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamePool;

public abstract class SequenceReceiver implements Receiver {

    protected PipelineConfiguration pipelineConfiguration;

    public SequenceReceiver(PipelineConfiguration pipe) {
        this.pipelineConfiguration = pipe;
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        pipelineConfiguration = pipe;
    }

    public Configuration getConfiguration() {
        return pipelineConfiguration.getConfiguration();
    }

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    private String systemId;

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }
}
