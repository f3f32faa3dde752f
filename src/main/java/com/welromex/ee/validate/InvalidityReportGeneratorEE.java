package com.welromex.ee.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityReportGenerator;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;

/**
 * An invalidity handler that writes a validation report, as an XML document, to a Destination.
 * The report is a {@code validation-report} element holding one {@code error} element for each
 * invalidity, followed by a {@code summary} of the number of errors and the XSD version used.
 */

public class InvalidityReportGeneratorEE extends InvalidityReportGenerator {

    private final Configuration config;
    private Destination destination;
    private String xsdVersion = "1.0";
    private Receiver out;
    private int errorCount;

    public InvalidityReportGeneratorEE(Configuration config) {
        super(config);
        this.config = config;
    }

    /**
     * Set the destination to which the report is written
     *
     * @param destination the destination
     */

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public Destination getDestination() {
        return destination;
    }

    /**
     * Set the XSD version shown in the report
     *
     * @param version "1.0" or "1.1"
     */

    @Override
    public void setXsdVersion(String version) {
        this.xsdVersion = version;
    }

    /**
     * Start the report. A report already started is continued, so that the caller and the
     * validation pipeline may both start it.
     */

    @Override
    public void startReporting(String systemId) throws XPathException {
        if (out != null) {
            return;
        }
        errorCount = 0;
        try {
            out = destination.getReceiver(config.makePipelineConfiguration(), config.obtainDefaultSerializationProperties());
        } catch (SaxonApiException e) {
            throw new XPathException(e);
        }
        out.open();
        out.startDocument(ReceiverOption.NONE);
        AttributeMap atts = EmptyAttributeMap.INSTANCE;
        if (systemId != null) {
            atts = atts.put(attribute("system-id", systemId));
        }
        startElement("validation-report", atts);
    }

    /**
     * Write an {@code error} element for an invalidity
     */

    @Override
    public void reportInvalidity(Invalidity failure) throws XPathException {
        errorCount++;
        AttributeMap atts = EmptyAttributeMap.INSTANCE;
        if (failure.getLineNumber() > 0) {
            atts = atts.put(attribute("line", String.valueOf(failure.getLineNumber())));
        }
        if (failure.getColumnNumber() > 0) {
            atts = atts.put(attribute("column", String.valueOf(failure.getColumnNumber())));
        }
        if (failure.getConstraintName() != null) {
            atts = atts.put(attribute("constraint", failure.getConstraintName() + "." + failure.getConstraintClauseNumber()));
        }
        startElement("error", atts);
        out.characters(StringView.of(failure.getMessage()), Loc.NONE, ReceiverOption.NONE);
        out.endElement();
    }

    /**
     * Finish the report with its summary and close the destination
     *
     * @return null: the report is in the destination
     */

    @Override
    public Sequence endReporting() throws XPathException {
        if (out == null) {
            return null;
        }
        startElement("summary", EmptyAttributeMap.INSTANCE
                .put(attribute("errors", String.valueOf(errorCount)))
                .put(attribute("xsd-version", xsdVersion)));
        out.endElement();
        out.endElement();
        out.endDocument();
        out.close();
        out = null;
        return null;
    }

    private void startElement(String name, AttributeMap attributes) throws XPathException {
        out.startElement(new FingerprintedQName("", REPORT_NS, name), Untyped.INSTANCE, attributes,
                         NamespaceMap.of("", REPORT_NS), Loc.NONE, ReceiverOption.NONE);
    }

    private static AttributeInfo attribute(String name, String value) {
        return new AttributeInfo(new NoNamespaceName(name), BuiltInAtomicType.UNTYPED_ATOMIC,
                                 value, Loc.NONE, ReceiverOption.NONE);
    }
}
