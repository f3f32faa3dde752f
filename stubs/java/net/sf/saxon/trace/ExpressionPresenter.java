// Stand-in for the engine class ExpressionPresenter: only what this project calls.
package net.sf.saxon.trace;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.style.StylesheetPackage;
import java.util.Map;
import net.sf.saxon.expr.Component;
import net.sf.saxon.om.StructuredQName;

public class ExpressionPresenter {

    private int depth;
    private String childRole;

    public int startElement(String name, Expression expr) {
        childRole = null;
        return ++depth;
    }

    public int startElement(String name) {
        return startElement(name, null);
    }

    public void emitAttribute(String name, String value) {
    }

    public void setChildRole(String role) {
        childRole = role;
    }

    public int endElement() {
        return --depth;
    }

    private Configuration config;
    private Receiver receiver;
    private ComplexContentOutputter cco;
    private NamespaceUri defaultNamespace = NamespaceUri.NULL;

    public ExpressionPresenter() {
    }

    public ExpressionPresenter(Configuration config, Receiver receiver) {
        this.config = config;
        this.receiver = receiver;
        this.cco = new ComplexContentOutputter(receiver);
    }

    public Receiver getReceiver() {
        return receiver;
    }

    public ComplexContentOutputter getComplexContentOutputter() {
        return cco;
    }

    public void setDefaultNamespace(NamespaceUri uri) {
        defaultNamespace = uri;
    }

    public static String getNamespacesAsString(NamespaceMap namespaces, boolean includeXml) {
        StringBuilder sb = new StringBuilder();
        for (NamespaceBinding binding : namespaces) {
            if (!includeXml && binding.getPrefix().equals("xml")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(binding.getPrefix()).append('=').append(binding.getNamespaceUri());
        }
        return sb.toString();
    }

    public static class ExportOptions {
        public StylesheetPackage rootPackage;
        public String target;
        public int targetVersion;
        public Map<Component, Integer> componentMap;
        public Map<StylesheetPackage, Integer> packageMap;
    }

    private ExportOptions options = new ExportOptions();
    private StreamResult result;

    public void setOptions(ExportOptions options) {
        this.options = options;
    }

    public ExportOptions getOptions() {
        return options;
    }

    public void init(Configuration config, Receiver out, boolean checksum) {
        this.config = config;
        this.receiver = out;
        this.cco = new ComplexContentOutputter(out);
    }

    public void init(Configuration config, StreamResult out, boolean checksum) {
        this.config = config;
        this.result = out;
    }

    public void namespace(String prefix, NamespaceUri uri) {
    }

    public void emitAttribute(String name, StructuredQName value) {
        emitAttribute(name, value.getEQName());
    }

    public void close() {
    }
}
