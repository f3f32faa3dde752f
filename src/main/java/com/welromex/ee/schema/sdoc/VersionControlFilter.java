package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.SchemaCompiler;

import java.math.BigDecimal;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaType;

/**
 * A filter on the events of a schema document that implements conditional inclusion, as defined
 * in XSD 1.1: an element carrying attributes in the versioning namespace (vc:minVersion,
 * vc:maxVersion, vc:typeAvailable, vc:typeUnavailable, vc:facetAvailable, vc:facetUnavailable)
 * is dropped, with all its content, unless every condition holds for the XSD version in use.
 */

public class VersionControlFilter extends ProxyReceiver {

    private static final NamespaceUri VC = NamespaceUri.of("http://www.w3.org/2007/XMLSchema-versioning");

    private final SchemaCompiler compiler;
    // the depth of nesting within an element being dropped (0 when no element is being dropped)
    private int skipDepth = 0;

    /**
     * Create the filter
     *
     * @param compiler the schema compiler, which supplies the XSD version
     * @param next     the next receiver in the pipeline
     */

    public VersionControlFilter(SchemaCompiler compiler, Receiver next) {
        super(next);
        this.compiler = compiler;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        if (skipDepth > 0) {
            skipDepth++;
        } else if (!isIncluded(attributes, namespaces, location)) {
            skipDepth = 1;
        } else {
            nextReceiver.startElement(elemName, type, attributes, namespaces, location, properties);
        }
    }

    @Override
    public void endElement() throws XPathException {
        if (skipDepth > 0) {
            skipDepth--;
        } else {
            nextReceiver.endElement();
        }
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        if (skipDepth == 0) {
            nextReceiver.characters(chars, location, properties);
        }
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        if (skipDepth == 0) {
            nextReceiver.comment(content, location, properties);
        }
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        if (skipDepth == 0) {
            nextReceiver.processingInstruction(name, data, location, properties);
        }
    }

    /**
     * Decide whether an element is to be kept, from its vc: attributes
     */

    private boolean isIncluded(AttributeMap attributes, NamespaceMap namespaces, Location location) {
        BigDecimal version = compiler.getLanguageVersion() == Configuration.XSD10 ? new BigDecimal("1.0") : new BigDecimal("1.1");
        String value = attributes.getValue(VC, "minVersion");
        BigDecimal bound = value == null ? null : decimal(value, location);
        if (bound != null && version.compareTo(bound) < 0) {
            return false;
        }
        value = attributes.getValue(VC, "maxVersion");
        bound = value == null ? null : decimal(value, location);
        if (bound != null && version.compareTo(bound) >= 0) {
            return false;
        }
        value = attributes.getValue(VC, "typeAvailable");
        if (value != null && !allAvailable(value, namespaces, false, location)) {
            return false;
        }
        value = attributes.getValue(VC, "typeUnavailable");
        if (value != null && allAvailable(value, namespaces, false, location)) {
            return false;
        }
        value = attributes.getValue(VC, "facetAvailable");
        if (value != null && !allAvailable(value, namespaces, true, location)) {
            return false;
        }
        value = attributes.getValue(VC, "facetUnavailable");
        return value == null || !allAvailable(value, namespaces, true, location);
    }

    private BigDecimal decimal(String value, Location location) {
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            compiler.error("Invalid version number in a vc: attribute: '" + value + "'", location);
            // an invalid version excludes nothing
            return null;
        }
    }

    /**
     * Ask whether all the types (or facets) named in a list of QNames are available. The types
     * available are the built-in types; the facets available are those of the XSD version in use,
     * and the extension facets.
     */

    private boolean allAvailable(String names, NamespaceMap namespaces, boolean facets, Location location) {
        StringTokenizer st = new StringTokenizer(names, " \t\n\r");
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            int colon = name.indexOf(':');
            String prefix = colon < 0 ? "" : name.substring(0, colon);
            String local = name.substring(colon + 1);
            NamespaceUri uri = namespaces.getURIForPrefix(prefix, true);
            if (uri == null || !NameChecker.isValidNCName(local)) {
                compiler.error("Invalid QName in a vc: attribute: '" + name + "'", location);
                return false;
            }
            boolean available;
            if (facets) {
                available = (uri.equals(NamespaceUri.SCHEMA) && !local.equals("order") && !local.equals("distinct") ||
                        uri.equals(NamespaceUri.SAXON)) && Facet.isFacetName(local, compiler.getLanguageVersion());
            } else {
                available = uri.equals(NamespaceUri.SCHEMA) &&
                        BuiltInType.getSchemaType(compiler.getNamePool().allocateFingerprint(uri, local)) != null;
            }
            if (!available) {
                return false;
            }
        }
        return true;
    }
}
