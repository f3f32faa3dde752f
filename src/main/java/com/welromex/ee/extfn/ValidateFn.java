/*
 * Validates a document, element or attribute node against the imported schema and reports the
 * outcome as a map with the entries valid, node and errors. The option and parameter maps from the
 * second and third arguments become ParseOptions. Document and element nodes are then copied
 * through a schema validator into either a collecting or a discarding receiver, while attribute
 * nodes are checked directly against a simple type or an attribute declaration. Failures are
 * gathered in a shared list rather than thrown. A copy informee keeps the most recently copied
 * element in a one-slot list, and a private invalidity handler reads that slot to tag each failure
 * with its node and path before storing it.
 */
package com.welromex.ee.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.StandardInvalidityHandler;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.Shape;
import net.sf.saxon.ma.map.ShapedMap;
import net.sf.saxon.ma.map.StringMapBuilder;
import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.Twine8;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * This class implements the function saxon:validate(), which takes an element, attribute,
 * or document node as input, passes it to a schema validator, and returns
 * the result of validation as a map.
 *
 */

public class ValidateFn extends SystemFunction {

    /**
     * Sets the key order valid, node, errors; both ShapedMap constructions at the end pass their
     * three values in this order, so the two must change together.
     */
    private static Shape validateResult = new Shape(new Twine8("valid"), new Twine8("node"), new Twine8("errors"));


    /**
     * Collects failures into the caller's list instead of reporting them, so validation goes on
     * and call can turn every failure into an entry of the errors sequence.
     */
    private static class LocalInvalidityHandler extends StandardInvalidityHandler {

        /**
         * Owned by call, which reads it once copying ends; the attribute branch also adds to this
         * same list directly.
         */
        List<Invalidity> errorList;
        /**
         * Holds zero or one node: the element most recently passed to the copy informee, replaced
         * each time an element is copied.
         */
        List<NodeInfo> currentErrorNode;

        public LocalInvalidityHandler(Configuration config, List<NodeInfo> currentNode, List<Invalidity> errorList) {
            super(config);
            this.errorList = errorList;
            this.currentErrorNode = currentNode;
        }

        /**
         * Left empty so nothing is emitted when reporting starts; all output is built later from
         * the collected list.
         */
        @Override
        public void startReporting(String systemId) {
            // no action
        }

        /**
         * Record the failure, attaching the node currently being copied where one is known.
         */

        @Override
        public void reportInvalidity(Invalidity failure) {
            // With no element copied yet, the failure keeps whatever location the validator gave
            // it; otherwise its locator, path and invalid node all point at the current element.
            // The casts require every reported Invalidity to be a ValidationFailure.
            if (!currentErrorNode.isEmpty()) {
                ((ValidationFailure) failure).setSourceLocator(currentErrorNode.get(0));
                ((ValidationFailure) failure).setPath(AbsolutePath.pathToNode(currentErrorNode.get(0)));
                ((ValidationFailure) failure).setInvalidNode(currentErrorNode.get(0));
            }
            errorList.add(failure);
        }

        @Override
        public Sequence endReporting() {
            // Returning null means the handler contributes no result sequence of its own; call
            // builds the result map from errorList instead.
            return null;
        }
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        List<Invalidity> errorList = new ArrayList<Invalidity>(5);
        // Becomes true only when the buildTree option is given as true(). With no options,
        // buildTree stays true but this stays false, so a valid result carries the validated node
        // while an invalid one has an empty node entry.
        boolean returnTreeOnFailure = false;

        NodeInfo resultNode = null;
        Configuration config = context.getConfiguration();
        // Every schema lookup below, including the type option and both validators, uses the
        // schema imported into the static context.
        Schema pxc = getRetainedStaticContext().getImportedSchema();

        NodeInfo input = (NodeInfo) arguments[0].head();
        // An empty first argument yields the empty sequence, not a result map.
        if (input == null) {
            return EmptySequence.INSTANCE;
        }
        SchemaType schemaType = null;
        int validation = Validation.STRICT;
        boolean expand = true;
        boolean buildTree = true;

        // Options are looked up by string key, and keys not named here are ignored. Absent keys
        // keep the defaults above: strict validation, no forced type, defaults expanded and a tree
        // built.
        if (arguments.length >= 2) {
            MapItem options = (MapItem)arguments[1].head();
            Sequence val = options.get(StringValue.bmp("buildTree"));
            // An empty-sequence value counts as absent for buildTree only; the other options test
            // just for a missing key.
            if (val != null && val.head() != null) {
                if (!(val instanceof BooleanValue)) {
                    throw new XPathException("buildTree must be true() or false() or ()");
                }
                buildTree = ((BooleanValue) val).getBooleanValue();
                returnTreeOnFailure = buildTree;
            }
            val = options.get(StringValue.bmp("type"));
            if (val != null) {
                if (!(val instanceof QNameValue)) {
                    throw new XPathException("'type' option in second argument of saxon:validate() must be a QName", "XPTY0004");
                }
                StructuredQName name = ((QNameValue)val).getStructuredQName();
                // An unknown type name fails with XPTY0004 before any validation begins.
                schemaType = pxc.getSchemaType(name);
                if (schemaType == null) {
                    throw new XPathException("Unknown type " + val, "XPTY0004");
                }
            }
            val = options.get(StringValue.bmp("processContents"));
            if (val != null) {
                if (!(val instanceof StringValue)) {
                    throw new XPathException("'processContents' option in second argument of saxon:validate() must be a string", "XPTY0004");
                }
                String s = ((StringValue)val).getStringValue();
                // 'strict' leaves the STRICT default untouched, only 'lax' changes the mode, and
                // any other string is an error.
                switch (s) {
                    case "strict":
                        break;
                    case "lax":
                        validation = Validation.LAX;
                        break;
                    default:
                        throw new XPathException("processContents must be 'strict' or 'lax'");
                }
            }

            val = options.get(StringValue.bmp("expandDefaults"));
            if (val != null) {
                if (!(val instanceof BooleanValue)) {
                    throw new XPathException("expandDefaults must be true() or false()");
                }
                expand = ((BooleanValue) val).getBooleanValue();
            }
        }

        ValidationParams params = new ValidationParams();
        // Each key of the third map becomes a validation parameter name. A string key such as
        // "limit" becomes a QName in no namespace, a QName key is kept as it is, and any other key
        // type is an error; values are passed on unchanged.
        if (arguments.length >= 3) {
            MapItem rawParams = (MapItem)arguments[2].head();
            for (KeyValuePair pair : rawParams.keyValuePairs()) {
                QNameValue qKey;
                AtomicValue key = pair.key();
                if (key instanceof QNameValue) {
                    qKey = (QNameValue) key;
                } else if (key instanceof StringValue) {
                    qKey = new QNameValue("", NamespaceUri.NULL, key.getStringValue());
                } else {
                    throw new XPathException("key value in third argument to saxon:validate must be a string or QName");
                }
                params.put(qKey.getStructuredQName(), pair.value());
            }
        } else {
            params = new ValidationParams();
        }

        // Continuing after errors lets a single copy report every failure to the handler instead
        // of stopping at the first one.
        ParseOptions parseOptions = new ParseOptions()
                .withValidationParams(params)
                .withSchemaValidationMode(validation)
                .withTopLevelType(schemaType)
                .withExpandAttributeDefaults(expand)
                .withContinueAfterValidationErrors(true);

        // A one-slot list rather than a local variable, so the informee lambda and the invalidity
        // handler can share and update the same current element.
        List<NodeInfo> currentErrorNode = new ArrayList<>(1);
        // Ensure that a pipeline configuration is available to capture a sequence collector
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setParseOptions(parseOptions);
        pipe.setXPathContext(context);
        // Track the element being copied so that reported errors can be located
        pipe.setCopyInformee(element -> {
            currentErrorNode.clear();
            currentErrorNode.add(element);
            return null;
        });

        // The options carrying the handler are the ones handed to the validators below.
        parseOptions = parseOptions.withInvalidityHandler(
                new LocalInvalidityHandler(config, currentErrorNode, errorList));


        switch (input.getNodeKind()) {

            case Type.DOCUMENT:
                // With buildTree false, events go to a Sink and are discarded, but validation and
                // error collection still take place.
                SequenceReceiver out = buildTree ? new SequenceCollector(pipe) : new Sink(pipe);
                Receiver validator = pxc.getDocumentValidator(out, input.getBaseURI(), parseOptions, null);
                validator.setPipelineConfiguration(out.getPipelineConfiguration());
                validator.setSystemId(input.getBaseURI());
                // Copying drives the whole validation: every event passes through the validator,
                // and each copied element becomes the current node, so failures reported while it
                // is current are tagged with it.
                input.copy(validator, CopyOptions.ALL_NAMESPACES, Loc.NONE);
                // The collector's first item is the validated copy of the document, not the input
                // node.
                resultNode = buildTree ? (NodeInfo)((SequenceCollector)out).getFirstItem() : null;
                break;

            case Type.ELEMENT:
                out = buildTree ? new SequenceCollector(pipe) : new Sink(pipe);
                // Naming the top-level element lets the validator start from that element's
                // declaration; a type given in the options was already set as the top-level type.
                parseOptions = parseOptions.withTopLevelElement(NameOfNode.makeName(input).getStructuredQName());
                validator = pxc.getElementValidator(out, parseOptions, Loc.NONE);
                validator.setPipelineConfiguration(out.getPipelineConfiguration());
                validator.setSystemId(input.getBaseURI());

                input.copy(validator, CopyOptions.ALL_NAMESPACES, Loc.NONE);
                resultNode = buildTree ? (NodeInfo)((SequenceCollector)out).getFirstItem() : null;
                break;

            // Attributes are validated without the pipeline, so the handler and the copy informee
            // play no part and failures go straight into errorList.
            case Type.ATTRIBUTE:
                // Remains the annotation when no simple type applies or when schema validation
                // throws.
                SimpleType simpleType = BuiltInAtomicType.UNTYPED_ATOMIC;
                // A simple type from the type option is checked against the attribute's lexical
                // value, and it becomes the annotation even when that check fails.
                if (schemaType instanceof SimpleType) {
                    simpleType = (SimpleType) schemaType;
                    ValidationFailure err = simpleType.validateContent(
                            input.getUnicodeStringValue(),
                            DummyNamespaceResolver.INSTANCE, context.getConfiguration().getConversionRules());
                    if (err != null) {
                        ValidationFailure ve =
                                new ValidationFailure(
                                        "Attribute value " + Err.wrap(input.getUnicodeStringValue(), Err.VALUE) +
                                                " does not match the required type " + schemaType.getDescription() + ". " +
                                                err.getMessage());
                        ve.setErrorCode("XTTE1540");
                        ve.setSchemaType(schemaType);
                        ve.setPath(AbsolutePath.pathToNode(input));
                        errorList.add(ve);
                    }
                } else {
                    // Without a simple type, the attribute is validated through the schema's
                    // declaration for its name in the chosen mode, and the returned type becomes
                    // the annotation.
                    if (validation == Validation.STRICT || validation == Validation.LAX) {
                        try {
                            simpleType = pxc.validateAttribute(
                                    NameOfNode.makeName(input).getStructuredQName(),
                                    input.getUnicodeStringValue(),
                                    validation);

                        } catch (ValidationException e) {
                            ValidationFailure vf = e.getValidationFailure();
                            // The input attribute is recorded as the invalid node, so its error
                            // map gets a node entry.
                            vf.setInvalidNode(input);
                            errorList.add(vf);
                        }
                    } else {
                        resultNode = input;
                        break;
                    }
                }
                // The orphan copy is built even when errors were found; whether the result map
                // shows it on failure depends on returnTreeOnFailure.
                if (buildTree) {
                    Orphan orphan = new Orphan(config);
                    orphan.setNodeKind(Type.ATTRIBUTE);
                    orphan.setNodeName(NameOfNode.makeName(input));
                    orphan.setStringValue(input.getUnicodeStringValue());
                    orphan.setTypeAnnotation(simpleType);
                    resultNode = orphan;
                } else {
                    resultNode = null;
                }
                break;

            default:
                // Any other node kind, such as text or comment, is rejected with XPTY0004.
                throw new XPathException(
                        "Input to saxon:validate must be a document, element, or attribute node", "XPTY0004");
        }

        // Now construct the result map

        if (errorList.isEmpty()) {

            // The "node" entry here is empty when buildTree is false.
            return new ShapedMap(validateResult,
                                 BooleanValue.TRUE,
                                 resultNode != null ? resultNode : EmptySequence.INSTANCE,
                                 EmptySequence.INSTANCE);

        } else {
            List<Item> errors = new ArrayList<Item>(errorList.size());
            for (Invalidity te : errorList) {
                // The cast relies on every collected Invalidity being a ValidationFailure, which
                // is what the handler and the attribute branch both add.
                ValidationFailure v = (ValidationFailure) te;
                StringMapBuilder im = new StringMapBuilder(10);
                if (v.getErrorCodeQName() != null) {
                    im.put( new Twine8("code"),
                           new QNameValue(v.getErrorCodeQName(), BuiltInAtomicType.QNAME));
                }
                im.put(new Twine8("message"),  new StringValue(v.getMessage()));
                if (v.getSchemaPart() != -1) {
                    im.put(new Twine8("specPart"),  new Int64Value(v.getSchemaPart()));
                }
                if (v.getConstraintName() != null) {
                    im.put(new Twine8("constraint"),  new StringValue(v.getConstraintName()));
                }
                if (v.getConstraintClauseNumber() != null) {
                    im.put(new Twine8("clause"),  new StringValue(v.getConstraintClauseNumber()));
                }
                if (v.getLineNumber() != -1) {
                    im.put(new Twine8("line"),  new Int64Value(v.getLineNumber()));
                }
                if (v.getColumnNumber() != -1) {
                    im.put(new Twine8("column"), new Int64Value(v.getColumnNumber()));
                }
                if (v.getSystemId() != null) {
                    im.put(new Twine8("systemId"), new StringValue(v.getSystemId()));
                }
                if (v.getPublicId() != null) {
                    im.put(new Twine8("publicId"), new StringValue(v.getPublicId()));
                }
                // Set by the handler from the current element, or by the attribute branch to the
                // input attribute.
                if (v.getInvalidNode() != null) {
                    im.put(new Twine8("node"), v.getInvalidNode());
                }

                if (v.getPath() != null) {
                    // The path is rendered with namespace URIs rather than prefixes.
                    im.put(new Twine8("path"), new StringValue(v.getPath().getPathUsingUris()));
                }
                errors.add(im.getCompletedMapConfidently());
            }
            // On failure, node holds the validated result only if buildTree was explicitly true(),
            // and errors lists the maps in the order the failures were collected.
            return new ShapedMap(validateResult,
                                 BooleanValue.FALSE,
                                 returnTreeOnFailure ? resultNode : EmptySequence.INSTANCE,
                                 SequenceExtent.makeSequenceExtent(errors));
        }


    }
}
