// Stand-in for the engine class Builder: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.NodeInfo;

public abstract class Builder implements Receiver {

    protected PipelineConfiguration pipe;
    protected boolean lineNumbering;
    protected NodeInfo currentRoot;

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public void setLineNumbering(boolean lineNumbering) {
        this.lineNumbering = lineNumbering;
    }

    public NodeInfo getCurrentRoot() {
        return currentRoot;
    }

    protected boolean timing;

    public void setTiming(boolean on) {
        timing = on;
    }
}
