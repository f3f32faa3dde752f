package com.welromex.ee.s9api;

import java.util.Map;
import java.util.TreeMap;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ValidationStatisticsRecipient;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;

/**
 * The statistics of one validation episode: how many times each schema component was used. The
 * validator hands its figures to the recipient; the report lists them, one element per component
 * in the order of the component names.
 */
public class ValidationStatistics {

    private final Map<String, Integer> usage = new TreeMap<>();

    /**
     * Get the recipient to which the validator hands its figures. Figures for the same component
     * are added up.
     *
     * @return the recipient
     */

    public ValidationStatisticsRecipient getRecipient() {
        return statistics -> {
            synchronized (usage) {
                statistics.forEach((component, count) -> usage.merge(component, count, Integer::sum));
            }
        };
    }

    /**
     * Write the statistics as a document of the form
     * {@code <validation-statistics><use component="..." count="..."/>...</validation-statistics>}
     *
     * @param processor   the processor whose configuration builds the pipeline
     * @param destination the destination of the report
     * @throws SaxonApiException if the report cannot be written
     */

    public void report(Processor processor, Destination destination) throws SaxonApiException {
        Configuration config = processor.getUnderlyingConfiguration();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        Receiver out = destination.getReceiver(pipe, config.obtainDefaultSerializationProperties());
        try {
            out.open();
            out.startDocument(ReceiverOption.NONE);
            out.startElement(new NoNamespaceName("validation-statistics"), Untyped.INSTANCE,
                             EmptyAttributeMap.INSTANCE, NamespaceMap.emptyMap(), Loc.NONE, ReceiverOption.NONE);
            synchronized (usage) {
                for (Map.Entry<String, Integer> entry : usage.entrySet()) {
                    AttributeMap atts = EmptyAttributeMap.INSTANCE
                            .put(attribute("component", entry.getKey()))
                            .put(attribute("count", entry.getValue().toString()));
                    out.startElement(new NoNamespaceName("use"), Untyped.INSTANCE, atts,
                                     NamespaceMap.emptyMap(), Loc.NONE, ReceiverOption.NONE);
                    out.endElement();
                }
            }
            out.endElement();
            out.endDocument();
            out.close();
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }
    }

    private static AttributeInfo attribute(String name, String value) {
        return new AttributeInfo(new NoNamespaceName(name), BuiltInAtomicType.UNTYPED_ATOMIC, value, Loc.NONE, ReceiverOption.NONE);
    }
}
