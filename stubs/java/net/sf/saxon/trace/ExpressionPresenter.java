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
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;

public class ExpressionPresenter {

    private int depth;
    private String childRole;

    public int startElement(String name, Expression expr) {
        flush();
        pendingName = new FingerprintedQName("", defaultNamespace, name);
        pendingAttributes = EmptyAttributeMap.INSTANCE;
        if (childRole != null) {
            emitAttribute("role", childRole);
        }
        childRole = null;
        return ++depth;
    }

    public int startElement(String name) {
        return startElement(name, null);
    }

    public void emitAttribute(String name, String value) {
        if (pendingName != null) {
            pendingAttributes = pendingAttributes.put(
                    new AttributeInfo(new NoNamespaceName(name), BuiltInAtomicType.UNTYPED_ATOMIC, value, Loc.NONE, 0));
        }
    }

    public void setChildRole(String role) {
        childRole = role;
    }

    public int endElement() {
        flush();
        if (cco != null) {
            send(() -> cco.endElement());
        }
        return --depth;
    }

    private NodeName pendingName;
    private AttributeMap pendingAttributes;

    private interface Event {
        void send() throws XPathException;
    }

    private static void send(Event event) {
        try {
            event.send();
        } catch (XPathException e) {
            throw new UncheckedXPathException(e);
        }
    }

    private void flush() {
        if (pendingName != null && cco != null) {
            NodeName name = pendingName;
            send(() -> cco.startElement(name, Untyped.INSTANCE, pendingAttributes, NamespaceMap.emptyMap(), Loc.NONE, 0));
        }
        pendingName = null;
    }

    private void start() {
        send(() -> {
            cco.open();
            cco.startDocument(0);
        });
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
        start();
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
        start();
    }

    /**
     * Only stores the result and creates no outputter, so every later event is dropped, whereas
     * Saxon opens a serializer on it.
     */
    public void init(Configuration config, StreamResult out, boolean checksum) {
        this.config = config;
        this.result = out;
    }

    /**
     * Empty here, so no namespace declaration reaches the output, unlike Saxon.
     */
    public void namespace(String prefix, NamespaceUri uri) {
    }

    public void emitAttribute(String name, StructuredQName value) {
        emitAttribute(name, value.getEQName());
    }

    public void close() {
        if (cco != null) {
            send(() -> {
                cco.endDocument();
                cco.close();
            });
        }
    }
}
