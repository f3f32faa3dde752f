// Stand-in for the engine class Controller: only what this project calls.
package net.sf.saxon;

import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.Bindery;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;

public class Controller {

    private final Configuration config;
    private Item globalContextItem;

    public Controller(Configuration config) {
        this(config, new Executable(config));
    }

    public Controller(Configuration config, Executable executable) {
        this.config = config;
        this.executable = executable;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setGlobalContextItem(Item item) {
        globalContextItem = item;
    }

    public Item getGlobalContextValue() {
        return globalContextItem;
    }

    public XPathContextMajor newXPathContext() {
        return new XPathContextMajor(this);
    }

    public FocusIterator makeFocusTracker(SequenceIterator base, boolean multithreaded) {
        return config.getFocusTrackerFactory(executable, multithreaded).apply(base);
    }

    public PipelineConfiguration makePipelineConfiguration() {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setController(this);
        return pipe;
    }

    private final Executable executable;

    public Executable getExecutable() {
        return executable;
    }

    private ErrorReporter errorReporter;

    public ErrorReporter getErrorReporter() {
        if (errorReporter == null) {
            errorReporter = config.makeErrorReporter();
        }
        return errorReporter;
    }

    private String defaultCollection;

    public void setDefaultCollection(String uri) {
        defaultCollection = uri;
    }

    /**
     * Only logs the message at info level and drops the error code and location; Saxon passes
     * warnings to the error reporter.
     */
    public void warning(String message, String errorCode, Location locator) {
        config.getLogger().info("Warning: " + message);
    }

    public Builder makeBuilder() {
        // Always builds a TinyTree, even after setModel; Saxon asks the current tree model for its
        // builder.
        return new TinyBuilder(makePipelineConfiguration());
    }

    private final java.util.Map<PackageData, Bindery> binderies = new java.util.HashMap<>();

    public Bindery getBindery(PackageData pack) {
        return binderies.computeIfAbsent(pack, p -> new Bindery());
    }

    private TreeModel model = TreeModel.TINY_TREE;

    public TreeModel getModel() {
        return model;
    }

    public void setModel(TreeModel model) {
        this.model = model;
    }

    private int traceEpisodes;

    public void openTraceEpisode() {
        traceEpisodes++;
    }

    public void closeTraceEpisode() {
        traceEpisodes--;
    }

    public void reportFatalError(XPathException err) {
        if (!err.hasBeenReported()) {
            getErrorReporter().report(new XmlProcessingException(err));
            err.setHasBeenReported(true);
        }
    }
}
