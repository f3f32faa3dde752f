// Stand-in for the engine class SequenceReceiver: only what this project calls.
package net.sf.saxon.event;

public abstract class SequenceReceiver implements Receiver {

    protected PipelineConfiguration pipelineConfiguration;

    public SequenceReceiver(PipelineConfiguration pipe) {
        this.pipelineConfiguration = pipe;
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }
}
