// Stand-in for the engine class PipelineConfiguration: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.ErrorReporter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.sf.saxon.om.NodeInfo;

public class PipelineConfiguration {

    private HostLanguage hostLanguage;
    private int hostLanguageVersion;

    public void setHostLanguage(HostLanguage language, int version) {
        hostLanguage = language;
        hostLanguageVersion = version;
    }

    private XPathContext xpathContext;

    public void setXPathContext(XPathContext context) {
        xpathContext = context;
    }

    public XPathContext getXPathContext() {
        return xpathContext;
    }

    public void setHostLanguage(HostLanguage language) {
        hostLanguage = language;
    }

    private Configuration configuration;
    private ParseOptions parseOptions;
    private Controller controller;
    private ErrorReporter errorReporter;
    private boolean recoverFromValidationErrors;
    private Map<String, Object> components = new HashMap<>();

    public PipelineConfiguration(Configuration config) {
        this.configuration = config;
        this.parseOptions = config.getParseOptions();
    }

    public PipelineConfiguration(PipelineConfiguration p) {
        configuration = p.configuration;
        parseOptions = p.parseOptions;
        controller = p.controller;
        errorReporter = p.errorReporter;
        recoverFromValidationErrors = p.recoverFromValidationErrors;
        hostLanguage = p.hostLanguage;
        hostLanguageVersion = p.hostLanguageVersion;
        xpathContext = p.xpathContext;
        components = new HashMap<>(p.components);
        copyInformee = p.copyInformee;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public ParseOptions getParseOptions() {
        return parseOptions;
    }

    public void setParseOptions(ParseOptions options) {
        parseOptions = options;
    }

    public void setUseXsiSchemaLocation(boolean use) {
        parseOptions = parseOptions.withUseXsiSchemaLocation(use);
    }

    public Controller getController() {
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public void setErrorReporter(ErrorReporter reporter) {
        errorReporter = reporter;
        parseOptions = parseOptions.withErrorReporter(reporter);
    }

    public boolean isRecoverFromValidationErrors() {
        return recoverFromValidationErrors;
    }

    public void setRecoverFromValidationErrors(boolean recover) {
        recoverFromValidationErrors = recover;
    }

    public void setComponent(String name, Object value) {
        components.put(name, value);
    }

    public HostLanguage getHostLanguage() {
        return hostLanguage;
    }

    private Function<NodeInfo, Object> copyInformee;

    public void setCopyInformee(Function<NodeInfo, Object> informee) {
        copyInformee = informee;
    }

    public Function<NodeInfo, Object> getCopyInformee() {
        return copyInformee;
    }
}
