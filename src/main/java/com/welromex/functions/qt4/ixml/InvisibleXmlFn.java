/*
 * Compiles an Invisible XML grammar once and returns a function item that parses strings with it.
 * call reads the grammar, which may be empty, a node or an atomic string, and an optional options
 * map, checks the options against getOptionDetails, and builds an InvisibleXmlParser.
 * functionFromParser then either reports grammar errors or checks the choose-alternative function
 * and wraps an InvisibleXmlParserFunction in a CallableFunction. Every later call of the returned
 * function shares the compiled parser and checked options, and each call parses one input string
 * into a new document node.
 */
package com.welromex.functions.qt4.ixml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceCopier;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.AbstractFunction;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.OptionsParameter;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.ma.map.EmptyMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.BuildingContentHandler;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.serialize.UnicodeWriterResult;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.gnode.NodeKindType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;

import org.nineml.coffeefilter.InvisibleXml;
import org.nineml.coffeefilter.InvisibleXmlDocument;
import org.nineml.coffeefilter.InvisibleXmlParser;
import org.nineml.coffeegrinder.trees.Arborist;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Support for the Invisible XML library.
 *
 * This function compiles an Invisible XML grammar (supplied as a string, or as a node in
 * the XML form of the grammar) and returns a function that parses an input string with it,
 * returning the resulting XML document.
 *
 */

public class InvisibleXmlFn extends SystemFunction {
    /**
     * Type of the returned parser function: one argument that must be a single string, and a
     * result that is a single item (the document node, or the failure tree when fail-on-error is
     * false).
     */
    public static final SpecificFunctionType RETURN_TYPE =
            new SpecificFunctionType(SequenceType.SINGLE_STRING, SequenceType.SINGLE_ITEM);
    /**
     * Declares the options accepted in version-4.0 mode: fail-on-error, a boolean defaulting to
     * false, and choose-alternative in the Saxon namespace, a function with no default, so it is
     * absent from the checked map unless supplied.
     */
    public static OptionsParameter getOptionDetails() {
        OptionsParameter details = new OptionsParameter(40);
        details.addAllowedOption("fail-on-error", SequenceType.SINGLE_BOOLEAN, BooleanValue.FALSE);
        details.addAllowedOption(sx("choose-alternative"), SequenceType.SINGLE_FUNCTION, null);

        return details;
    }

    private static String sx(String s) {
        return "Q{http://saxon.sf.net/}" + s;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {

        Item grammar = arguments[0].head();
        MapItem options = null;
        if (arguments.length > 1) {
            options = (MapItem) arguments[1].head();
        }
        // An absent second argument or an empty sequence is treated as an empty map, so option
        // processing always has a map to check.
        if (options == null) {
            options = EmptyMap.INSTANCE_40;
        }

        // Validates the supplied keys and types and adds declared defaults, so fail-on-error is
        // present in the result even when the caller did not supply it.
        Map<String, GroundedValue> checkedOptions = getDetails().optionDetails.processSuppliedOptions(options, context, 40);

        InvisibleXml invisibleXml = new InvisibleXml();
        InvisibleXmlParser parser;
        if (grammar == null) {
            parser = invisibleXml.getParser();
        } else {
            if (grammar instanceof NodeInfo) {
                NodeInfo node = (NodeInfo) grammar;

                // A grammar node is serialized to a string with the configuration's serializer,
                // then re-read as UTF-8 bytes by the library's XML-grammar reader with the node's
                // system ID as base.
                UnicodeBuilder builder = new UnicodeBuilder();
                UnicodeWriterResult result = new UnicodeWriterResult(builder, null);
                SerializationProperties params = new SerializationProperties(new Properties());
                SerializerFactory sf = context.getConfiguration().getSerializerFactory();
                PipelineConfiguration pipe = context.getConfiguration().makePipelineConfiguration();
                PackageData pack = getRetainedStaticContext().getPackageData();
                // The pipeline takes its host language and version from this function's static
                // context before the serializer receiver is created.
                pipe.setHostLanguage(pack.getHostLanguage(), pack.getHostLanguageVersion());
                Receiver out = sf.getReceiver(result, params, pipe);
                SequenceCopier.copySequence(node.iterate(), out);

                ByteArrayInputStream bais = new ByteArrayInputStream(builder.toString().getBytes(StandardCharsets.UTF_8));
                try {
                    parser = invisibleXml.getParserFromVxml(bais, node.getSystemId());
                } catch (IOException ex) {
                    throw new XPathException(ex);
                }

            } else {
                // Any non-node grammar is cast to an atomic value and its string value compiled as
                // Invisible XML text.
                parser = invisibleXml.getParserFromIxml(((AtomicValue) grammar).getStringValue());
            }
        }
        return functionFromParser(context, parser, checkedOptions);
    }

    private Sequence functionFromParser(XPathContext context, InvisibleXmlParser parser, Map<String, GroundedValue> options) throws XPathException {
        // constructed() is false when the grammar itself did not parse; the else branch turns that
        // into an FOIX0001 error.
        if (parser.constructed()) {
            AbstractFunction chooseAlternative = null;
            if (options.containsKey(sx("choose-alternative"))) {
                chooseAlternative = (AbstractFunction) options.get(sx("choose-alternative"));
            }

            // The chooser is checked by its declared type only: the result must be exactly the
            // generic map type, the arity two, the first parameter element or any item, and the
            // second map or any item; each mismatch raises FOXX0001.
            if (chooseAlternative != null) {
                FunctionItemType ctype = chooseAlternative.getFunctionItemType();
                if (ctype.getResultType().getPrimaryType() != MapType.ANY_MAP_TYPE) {
                    throw new XPathException("Invalid choose-alternative function item type", "FOXX0001");
                }
                if (ctype.getArgumentTypes().length != 2) {
                    throw new XPathException("Invalid choose-alternative arity", "FOXX0001");
                }
                if (ctype.getArgumentTypes()[0].getPrimaryType() != NodeKindType.ELEMENT && !(ctype.getArgumentTypes()[0].getPrimaryType() instanceof AnyItemType)) {
                    throw new XPathException("Invalid choose-alternative function, first argument must be an element", "FOXX0001");
                }
                if (ctype.getArgumentTypes()[1].getPrimaryType() != MapType.ANY_MAP_TYPE && !(ctype.getArgumentTypes()[1].getPrimaryType() instanceof AnyItemType)) {
                    throw new XPathException("Invalid choose-alternative function, second argument must be a map", "FOXX0001");
                }
            }

            InvisibleXmlParserFunction function = new InvisibleXmlParserFunction(parser, chooseAlternative, options);
            // The lambda adapts the Callable to CallableFunction; every invocation of the returned
            // function item runs the same parser and options.
            return new CallableFunction((callContext, callArguments) -> function.call(callContext, callArguments), RETURN_TYPE);
        } else {
            InvisibleXmlDocument failed = parser.getFailedParse();
            // If the failed grammar parse nonetheless reports success, no location is reported and
            // a plain message is used.
            if (failed.getResult().succeeded()) {
                throw new XPathException("Failed to parse grammar", "FOIX0001");
            }
            if (failed.getLineNumber() > 0) {
                String loc = "line " + failed.getLineNumber();
                if (failed.getColumnNumber() > 0) {
                    loc += ", column " + failed.getColumnNumber();
                }
                throw new XPathException("Failed to parse grammar, error at (approximately) " + loc, "FOIX0001");
            } else {
                throw new XPathException("Failed to parse grammar", "FOIX0001");
            }
        }
    }

    /**
     * Runs one Invisible XML parse per call, using the parser, chooser and options fixed when the
     * grammar was compiled; all fields are final, so one instance serves every call of the
     * returned function.
     */
    private static class InvisibleXmlParserFunction implements Callable {
        private final InvisibleXmlParser parser;
        private final AbstractFunction chooseAlternative;
        private final Map<String, GroundedValue> options;
        private final QName _json = new QName("", "json");

        public InvisibleXmlParserFunction(InvisibleXmlParser parser, AbstractFunction chooseAlternative, Map<String, GroundedValue> options) {
            this.parser = parser;
            this.chooseAlternative = chooseAlternative;
            this.options = options;
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] sequences) throws XPathException {
            // Only the first argument is read, as the string value of its first item; RETURN_TYPE
            // requires it to be a single string.
            String input = sequences[0].head().getStringValue();
            try {
                Processor processor = (Processor) context.getConfiguration().getProcessor();

                InvisibleXmlDocument document = parser.parse(input);
                // When fail-on-error is false, a failed parse is not an error: the library's
                // failure tree is parsed as XML and its document node returned instead.
                if (!document.succeeded()) {
                    boolean failOnError = options.get("fail-on-error").effectiveBooleanValue();
                    if (failOnError) {
                        if (document.getLineNumber() > 0) {
                            String loc = "line " + document.getLineNumber();
                            if (document.getColumnNumber() > 0) {
                                loc += ", column " + document.getColumnNumber();
                            }
                            throw new XPathException("Failed to parse input, error at (approximately) " + loc, "FOIX0002");
                        } else {
                            throw new XPathException("Failed to parse input", "FOIX0002");
                        }
                    } else {
                        ByteArrayInputStream bais = new ByteArrayInputStream(document.getTree().getBytes(StandardCharsets.UTF_8));
                        SAXSource source = new SAXSource(new InputSource(bais));
                        processor = (Processor) context.getConfiguration().getProcessor();
                        DocumentBuilder builder = processor.newDocumentBuilder();
                        XdmNode errdoc = builder.build(source);
                        return errdoc.getUnderlyingNode();
                    }
                }

                // XmlForest and XPathAxe are built only for successful parses; the axe gets the
                // context and the chooser, possibly null, before the arborist is requested from
                // the result.
                XmlForest forest;
                try {
                    forest =  new XmlForest(processor, document);
                } catch (SaxonApiException | SAXException ex) {
                    throw new XPathException(ex);
                }
                XPathAxe axe = new XPathAxe(processor, parser, forest, input);

                axe.setChooseFunction(context, chooseAlternative);
                Arborist arborist = document.getResult().getArborist(axe);

                DocumentBuilder builder = processor.newDocumentBuilder();
                BuildingContentHandler handler = builder.newBuildingContentHandler();
                // The document adapter feeds the chosen tree into Saxon's building content
                // handler, whose document node becomes the function result.
                arborist.getTree(document.getAdapter(handler));
                return handler.getDocumentNode().getUnderlyingNode();
            } catch (XPathException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new XPathException(ex);
            }
        }
    }
}
