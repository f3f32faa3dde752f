/*
 * Compiles an XSD schema from the supplied options and returns an XPath function item that
 * validates one node against it. The schema can come from inline xs:schema elements, from schema
 * locations, and optionally from the imported schema. The outer call runs once: it checks the
 * options, builds and merges the schema, and fixes the validation mode, top-level type and output
 * flags. The returned lambda runs on each invocation. It pushes a document or element through a
 * validating receiver, or checks an attribute value directly, then packs the outcome into a result
 * map. Errors are gathered through a local invalidity handler. It shares an error list, and a
 * one-slot holder for the node most recently passed to the copy informee, with the per-call
 * pipeline.
 */
package com.welromex.ee.extfn;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.functions.qt4.XsdValidator;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.DirectResourceResolver;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.ResourceRequest;
import net.sf.saxon.lib.StandardInvalidityHandler;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.ma.map.EmptyMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.ShapedMap;
import net.sf.saxon.ma.map.SparseShapedMap;
import net.sf.saxon.ma.map.StringMapBuilder;
import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.str.Twine8;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MinimalSchema;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * EE version of the XSD validator function: builds a schema from the supplied options
 * and returns a function that validates document, element or attribute nodes against it.
 */
public class XsdValidatorEE extends XsdValidator {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Configuration config = context.getConfiguration();
        // The options argument is optional. A missing argument, or an empty sequence whose head is
        // null, is treated as an empty map, so every option falls back to whatever defaults the
        // option checker supplies.
        MapItem options = arguments.length >= 1 ? (MapItem)arguments[0].head() : null;
        if (options == null) {
            options = EmptyMap.INSTANCE_40;
        }
        Map<String, GroundedValue> checkedOptions = getDetails().optionDetails.processSuppliedOptions(options, context, 40);
        Schema importedSchema = null;
        // The imported schema from the static context is consulted only when use-imported-schema
        // is true. Otherwise importedSchema stays null and plays no part in choosing the schema
        // below.
        if (checkedOptions.get("use-imported-schema").effectiveBooleanValue()) {
            importedSchema = getRetainedStaticContext().getImportedSchema();
        }

        List<Source> sources = new ArrayList<>();
        // Every supplied schema item must be an element named schema in the XML Schema namespace.
        // The first item that fails this check raises XPTY0004 before any schema is compiled.
        for (Item schemaItem : checkedOptions.get("schema").asIterable()) {
            NodeInfo schemaNode = (NodeInfo) schemaItem;
            if (schemaNode.getNodeKind() == Type.ELEMENT && schemaNode.getLocalPart().equals("schema") && schemaNode.getNamespaceUri().equals(NamespaceUri.SCHEMA)) {
                Source newSource = schemaNode.asActiveSource();
                sources.add(newSource);
            } else {
                throw new XPathException("Supplied schema node is not of type element(xs:schema)", "XPTY0004");
            }
        }

        // Each location is made absolute against the static base URI and tagged with the XML
        // Schema nature. It is then handed to the context resolver, the configuration resolver and
        // a direct resolver, in that order, and the resulting Source joins the inline sources.
        for (Item schemaLocation : checkedOptions.get("schema-location").asIterable()) {
            try {
                String location = schemaLocation.getStringValue();
                ResourceRequest request = new ResourceRequest();
                request.relativeUri = location;
                request.baseUri = getRetainedStaticContext().getStaticBaseUriString();
                request.uri = ResolveURI.makeAbsolute(location, request.baseUri).toString();
                request.nature = "http://www.w3.org/2001/XMLSchema";
                Source source = request.resolve(
                    context.getResourceResolver(),
                    config.getResourceResolver(), new DirectResourceResolver(config));
                sources.add(source);
            } catch (URISyntaxException e) {
                // This is reached when the location cannot be combined with the base URI as a URI.
                // The message echoes the raw location string.
                throw new XPathException("Unable to resolve URI " + schemaLocation.getStringValue());
            }
        }

        SchemaCompiler compiler = new SchemaCompiler((EnterpriseConfiguration)config);
        Schema schema;
        // There are three cases. If any sources exist they are compiled, and if an imported
        // PreparedSchema is also in play the two are merged. If there are no sources and no
        // imported schema, the empty schema is used. If there are no sources but there is an
        // imported schema, that schema is used unchanged.
        if (!sources.isEmpty()) {
            schema = compiler.loadSources(sources);
            if (importedSchema instanceof PreparedSchema) {
                PreparedSchema ps1 = (PreparedSchema) importedSchema;
                PreparedSchema ps2 = (PreparedSchema) schema;
                schema = PreparedSchema.merge(ps1, ps2);
            }
        } else if (importedSchema == null) {
            schema = context.getConfiguration().emptySchema();
        } else {
            schema = importedSchema;
        }
        // A MinimalSchema is swapped for the configuration's empty schema before the cast to
        // PreparedSchema on the next line.
        if (schema instanceof MinimalSchema) {
            schema = config.emptySchema();
        }
        ((PreparedSchema)schema).validate(compiler); // fully check the schema (full schema validation)
        // The schema is checked in full first and then recompiled. This runs once per outer call,
        // so each returned function reuses the same compiled schema.
        compiler.recompile();

        StringValue valMode = (StringValue) checkedOptions.get("validation-mode");
        QNameValue valType = (QNameValue) checkedOptions.get("type");
        int validationMode;
        // An explicit validation-mode wins: "strict" gives STRICT and any other value gives LAX.
        // Without it, a type option gives BY_TYPE, and with neither the mode is STRICT. For
        // example, {type: xs:integer} alone gives BY_TYPE, while {type: xs:integer,
        // validation-mode: "lax"} gives LAX.
        if (valMode != null) {
            validationMode = valMode.getStringValue().equals("strict") ? Validation.STRICT : Validation.LAX;
        } else if (valType != null) {
            validationMode = Validation.BY_TYPE;
        } else {
            validationMode = Validation.STRICT;
        }
        final int finalValidationMode = validationMode;

        SchemaType type = null;
        // The named type is resolved when the function is created, not when it is called. An
        // unknown type name fails here, even if the returned function would never be invoked.
        if (valType != null) {
            type = schema.getSchemaType(valType.getStructuredQName());
            if (type == null) {
                throw new XPathException("Type " + valType.getStructuredQName().getEQName() + " not found in schema");
            }
        }
        final SchemaType finalType = type;
        final Schema finalSchema = schema;
        final boolean buildTree = checkedOptions.get("return-typed-node").effectiveBooleanValue();
        final boolean reportErrors = checkedOptions.get("return-error-details").effectiveBooleanValue();

        // Everything captured above is shared by all calls of the returned function. The error
        // list and the current-node holder are created inside the lambda, so each call starts with
        // no errors.
        return new CallableFunction((cxt, args) -> {
            NodeInfo input = (NodeInfo)args[0].head();

            // Perform the validation

            ParseOptions parseOptions = new ParseOptions()
                    .withSchemaValidationMode(finalValidationMode)
                    .withTopLevelType(finalType)
                    .withExpandAttributeDefaults(true)
                    .withContinueAfterValidationErrors(reportErrors);
            // This is a one-element list because the informee lambda cannot reassign a captured
            // local. It holds at most one node, the last one passed to the informee.
            final List<NodeInfo> currentErrorNode = new ArrayList<>(1);
            PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
            pipe.setParseOptions(parseOptions);
            pipe.setXPathContext(context);
            // Each time the informee is called, the holder is cleared and the new node stored.
            // Returning null hands nothing back to the copy machinery.
            pipe.setCopyInformee(
                node -> {
                    currentErrorNode.clear();
                    currentErrorNode.add(node);
                    return null;
                });
            List<Invalidity> errorList = new ArrayList<>();
            // The collecting handler is installed only when error details are requested, which is
            // also when continue-after-errors is on. Otherwise no handler is installed and
            // continue-after-errors is off. A failure that surfaces as an XPathException is then
            // recorded as a single entry by the catch block below.
            if (reportErrors) {
                parseOptions = parseOptions.withInvalidityHandler(
                    new LocalInvalidityHandler(config, currentErrorNode, errorList));
            }
            NodeInfo resultNode = null;
            try {
                switch (input.getNodeKind()) {
                    case Type.DOCUMENT: {
                        // SequenceCollector keeps the validated, typed tree so it can be returned.
                        // Sink discards the events when only the valid or invalid outcome is
                        // wanted.
                        SequenceReceiver output = buildTree ? new SequenceCollector(pipe)
                                                            : new Sink(pipe);
                        Receiver receiver = finalSchema.getDocumentValidator(output,
                            input.getBaseURI(), parseOptions, null);
                        // The validator is given the output's pipeline configuration and the
                        // input's base URI. Copying the input into the receiver then drives
                        // validation event by event.
                        receiver.setPipelineConfiguration(output.getPipelineConfiguration());
                        receiver.setSystemId(input.getBaseURI());
                        input.copy(receiver, CopyOptions.ALL_NAMESPACES, Loc.NONE);
                        // The collector's first item is the typed result node. When buildTree is
                        // false, resultNode stays null.
                        resultNode = buildTree ? (NodeInfo)((SequenceCollector)output).getFirstItem() : null;
                        break;
                    }
                    case Type.ELEMENT: {
                        SequenceReceiver output = buildTree ? new SequenceCollector(pipe)
                                                            : new Sink(pipe);
                        // The input element's own name becomes the required top-level element.
                        // This is how the element validator selects which declaration to start
                        // from.
                        parseOptions = parseOptions.withTopLevelElement(
                            NameOfNode.makeName(input).getStructuredQName());
                        Receiver receiver = finalSchema.getElementValidator(output,
                            parseOptions, Loc.NONE);
                        receiver.setPipelineConfiguration(output.getPipelineConfiguration());
                        receiver.setSystemId(input.getBaseURI());
                        input.copy(receiver, CopyOptions.ALL_NAMESPACES, Loc.NONE);
                        resultNode = buildTree ? (NodeInfo)((SequenceCollector)output).getFirstItem() : null;
                        break;
                    }
                    case Type.ATTRIBUTE: {
                        SimpleType annotation;
                        // Attributes are not streamed. With a top-level type, only a simple type
                        // is allowed, and the string value is checked directly against it; a
                        // mismatch raises XTTE1540 with the value and type described. Without a
                        // type, STRICT or LAX looks up a global attribute declaration, and its
                        // failure becomes XTTE1510 or XTTE1515 respectively. Any other mode
                        // annotates the value as xs:untypedAtomic.
                        SchemaType stype = parseOptions.getTopLevelType();
                        int val = parseOptions.getSchemaValidationMode();
                        if (stype != null) {
                            if (stype.isComplexType()) {
                                throw new XPathException("Validation of an attribute node requires a simple type, not a complex type");
                            } else {
                                annotation = (SimpleType) stype;
                                ValidationFailure err = annotation.validateContent(
                                    input.getUnicodeStringValue(),
                                    DummyNamespaceResolver.INSTANCE,
                                    context.getConfiguration().getConversionRules());
                                if (err != null) {
                                    ValidationFailure ve = new ValidationFailure(
                                        "Attribute value " + Err.wrap(input.getUnicodeStringValue(), 4)
                                            + " does not match the required type " + stype.getDescription()
                                            + ". " + err.getMessage());
                                    ve.setSchemaType(stype);
                                    ve.setErrorCode("XTTE1540");
                                    throw ve.makeException();
                                }
                            }
                        } else if (val == Validation.STRICT || val == Validation.LAX) {
                            try {
                                annotation =
                                        finalSchema.validateAttribute(input.getQName(), input.getUnicodeStringValue(), val);
                            } catch (ValidationException e) {
                                throw XPathException.makeXPathException(e)
                                        .maybeWithErrorCode(val == Validation.STRICT ? "XTTE1510" : "XTTE1515")
                                        .withXPathContext(context).asTypeError();
                            }
                        } else {
                            annotation = BuiltInAtomicType.UNTYPED_ATOMIC;
                        }
                        // The result is a parentless copy of the attribute carrying the same name
                        // and value, plus the annotation chosen above.
                        if (buildTree) {
                            Orphan orphan = new Orphan(config);
                            orphan.setNodeKind(Type.ATTRIBUTE);
                            orphan.setNodeName(NameOfNode.makeName(input));
                            orphan.setStringValue(input.getUnicodeStringValue());
                            orphan.setTypeAnnotation(annotation);
                            resultNode = orphan;
                        }
                        break;
                    }
                    default:
                        throw new XPathException(
                            "Input to validation function must be a document, element, or attribute node",
                            "XPTY0004");
                }

            } catch (XPathException e) {
                // Failures already collected by the handler take precedence. The exception's
                // message is added as a plain ValidationFailure only when nothing was collected,
                // for instance on a wrong node kind or a non-simple attribute type.
                if (errorList.isEmpty()) {
                    errorList.add(new ValidationFailure(e.getMessage()));
                }
            }

            if (errorList.isEmpty()) {
                // On success the map holds TRUE and the typed node, or null when no tree was
                // built; the error entry is null.
                return new ShapedMap(validateResult, BooleanValue.TRUE, resultNode, null);
            } else {
                // Each failure becomes a string-keyed map. The message is always present. Other
                // keys are added only when the failure carries a value: a null field or the -1
                // marker for numeric fields leaves that key out entirely.
                List<Item> errors = new ArrayList<>(errorList.size());
                for (Invalidity invalidity : errorList) {
                    ValidationFailure failure = (ValidationFailure)invalidity;
                    StringMapBuilder mapBuilder = new StringMapBuilder(10);

                    if (failure.getErrorCodeQName() != null) {
                        mapBuilder.put(new Twine8("code"),
                                       new QNameValue(failure.getErrorCodeQName(), BuiltInAtomicType.QNAME));
                    }

                    mapBuilder.put(new Twine8("message"),
                                   new StringValue(failure.getMessage()));

                    if (failure.getSchemaPart() != -1) {
                        mapBuilder.put(new Twine8("specPart"),
                                       new Int64Value(failure.getSchemaPart()));
                    }

                    if (failure.getConstraintName() != null) {
                        mapBuilder.put(new Twine8("constraint"),
                                       new StringValue(failure.getConstraintName()));
                    }
                    if (failure.getConstraintClauseNumber() != null) {
                        mapBuilder.put(new Twine8("clause"),
                                       new StringValue(failure.getConstraintClauseNumber()));
                    }

                    if (failure.getLineNumber() != -1) {
                        mapBuilder.put(new Twine8("line"),
                                       new Int64Value(failure.getLineNumber()));
                    }
                    if (failure.getColumnNumber() != -1) {
                        mapBuilder.put(new Twine8("column"),
                                       new Int64Value(failure.getColumnNumber()));
                    }

                    if (failure.getSystemId() != null) {
                        mapBuilder.put(new Twine8("systemId"),
                                       new StringValue(failure.getSystemId()));
                    }
                    if (failure.getPublicId() != null) {
                        mapBuilder.put(new Twine8("publicId"),
                                       new StringValue(failure.getPublicId()));
                    }

                    // The node and path come from the handler's attachment of the current node.
                    // Failures created from an exception in the catch block above have neither set
                    // by this code.
                    if (failure.getInvalidNode() != null) {
                        mapBuilder.put(new Twine8("node"),
                                       failure.getInvalidNode());
                    }
                    if (failure.getPath() != null) {
                        mapBuilder.put(new Twine8("path"),
                                       new StringValue(failure.getPath().getPathUsingUris()));
                    }

                    errors.add(mapBuilder.getCompletedMapConfidently());
                }
                // On failure the typed node is included only when a tree was requested and built.
                // The errors entry is filled only when return-error-details is true and is
                // otherwise null, even though errors were collected.
                return new SparseShapedMap(validateResult,
                                             BooleanValue.FALSE,
                                             buildTree && resultNode != null ? resultNode : null,
                                             reportErrors ? SequenceExtent.makeSequenceExtent(errors) : null);
            }
        }, RETURN_TYPE);
    }

    /**
     * Collects validation failures into the caller's list instead of reporting them elsewhere.
     * Where possible it tags each failure with the node most recently seen by the copy informee.
     */
    private static class LocalInvalidityHandler extends StandardInvalidityHandler {
        List<NodeInfo> currentErrorNode;
        List<Invalidity> errorList;

        public LocalInvalidityHandler(
                Configuration config, List<NodeInfo> currentErrorNode,
                List<Invalidity> errorList) {
            super(config);
            this.errorList = errorList;
            this.currentErrorNode = currentErrorNode;
        }
        @Override
        public void startReporting(String systemId) { }
        @Override
        public void reportInvalidity(Invalidity failure) {
            // If the informee has recorded a node, that node is used as the failure's locator,
            // invalid node and absolute path. If the holder is empty, the failure is added as it
            // was reported.
            if (!currentErrorNode.isEmpty()) {
                ((ValidationFailure)failure).setSourceLocator(currentErrorNode.get(0));
                ((ValidationFailure)failure).setPath(AbsolutePath.pathToNode(currentErrorNode.get(0)));
                ((ValidationFailure)failure).setInvalidNode(currentErrorNode.get(0));
            }
            errorList.add(failure);
        }
        @Override
        public Sequence endReporting() { return null; }
    }

}
