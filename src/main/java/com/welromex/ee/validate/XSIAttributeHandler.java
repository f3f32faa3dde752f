/*
 * Examines each element's xsi:* attributes before passing the element to the next receiver in the
 * validation pipeline. startElement gives xsi:noNamespaceSchemaLocation, xsi:schemaLocation,
 * xsi:type and xsi:nil their built-in type annotations. It then loads schema documents named by
 * location hints into the validation context's schema, resolves xsi:type to a schema type and
 * reads xsi:nil. The nilled flag, the type and any errors found are handed on to the downstream
 * ValidationStack and the validation context. The set of namespaces seen so far on elements and
 * attributes decides whether a later location hint for a namespace is ignored or reported, and
 * invalidity is reported at end of document.
 */
package com.welromex.ee.validate;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.BooleanValue;

/**
 * An XSIAttributeHandler is inserted into a pipeline to handle any xsi:* attributes on elements
 * that are candidates for validation.
 */

public class XSIAttributeHandler extends ValidatingFilter {

    /**
     * Namespace URIs of every element and attribute name passed so far; a location hint whose
     * namespace is already in this set is treated as arriving late.
     */
    private final HashSet<NamespaceUri> namespacesEncountered;
    private final HashMap<NamespaceUri, URI> schemaDocumentsRead;
    /**
     * Whether location hints are acted on at all; read from the parse options both at construction
     * and whenever the pipeline configuration is replaced.
     */
    private boolean useXsiSchemaLocation;
    /**
     * Errors found in the current element's xsi:type and xsi:nil values; they are collected here
     * and passed downstream rather than reported by this handler.
     */
    private final List<ValidationFailure> xsiValidationErrors = new ArrayList<>(4);

    /**
     * Token standing for the absent namespace in the combined hint string, so that a
     * noNamespaceSchemaLocation value tokenizes as a (namespace, location) pair just like the
     * schemaLocation pairs.
     */
    private static final String NULL_NAMESPACE_MARKER = "\u001f";

    public XSIAttributeHandler(ValidationStack out) {
        super(out);
        namespacesEncountered = new HashSet<>(10);
        schemaDocumentsRead = new HashMap<>(10);
        useXsiSchemaLocation = getPipelineConfiguration().getParseOptions().isUseXsiSchemaLocation();
    }

    /**
     * Set the pipeline configuration
     *
     * @param pipe the pipeline configuration
     */

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {

        super.setPipelineConfiguration(pipe);
        // Re-reads the option so that a replacement pipeline configuration with different parse
        // options takes effect.
        useXsiSchemaLocation = pipe.getParseOptions().isUseXsiSchemaLocation();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                             NamespaceMap namespaces, Location location, int properties)
            throws XPathException {

        boolean nilled = false;

        // The one error list is reused for every element, so errors from the previous element must
        // not carry over.
        xsiValidationErrors.clear();

        SchemaType xsiType = null;
        boolean hasXsiAttributes = false;
        // Quick scan so that an element with no xsi attributes passes its original attribute map
        // on untouched.
        for (AttributeInfo att : attributes) {
            if (att.getNodeName().hasURI(NamespaceUri.SCHEMA_INSTANCE)) {
                hasXsiAttributes = true;
                break;
            }
        }

        AttributeMap newAttributes = attributes;

        if (hasXsiAttributes) {
            String xsiTypeValue = null;
            List<AttributeInfo> attributeList = new ArrayList<>(attributes.size());
            StringBuilder fullSchemaLocation = new StringBuilder();

            // Rebuilds the attribute list, replacing each recognised xsi attribute with a copy
            // annotated by its built-in type (anyURI, list of anyURI, QName or boolean); other xsi
            // attributes keep their existing type, and non-xsi attributes are added as they are.
            for (AttributeInfo att : attributes) {
                NodeName attName = att.getNodeName();
                SimpleType attType = att.getType();
                if (attName.hasURI(NamespaceUri.SCHEMA_INSTANCE)) {
                    String value = att.getValue();
                    int fingerprint = attName.obtainFingerprint(getNamePool());
                    if (fingerprint == StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION) {
                        attType = BuiltInAtomicType.ANY_URI;
                        if (useXsiSchemaLocation) {
                            // Wraps the value as a pair headed by the no-namespace marker, with
                            // spaces on both sides so it stays apart from a schemaLocation value
                            // appended before or after it; for a.xsd the string gains the tokens
                            // marker and a.xsd.
                            fullSchemaLocation.append(" \u001f ").append(value).append(" ");
                        }
                    } else if (fingerprint == StandardNames.XSI_SCHEMA_LOCATION) {
                        attType = BuiltInListType.ANY_URIS;
                        if (useXsiSchemaLocation) {
                            fullSchemaLocation.append(value);
                        }
                    } else if (fingerprint == StandardNames.XSI_TYPE) {
                        attType = BuiltInAtomicType.QNAME;
                        xsiTypeValue = value;
                    } else if (fingerprint == StandardNames.XSI_NIL) {
                        attType = BuiltInAtomicType.BOOLEAN;
                    }
                    attributeList.add(new AttributeInfo(att.getNodeName(), attType, att.getValue(),
                                                        att.getLocation(), att.getProperties()));
                } else {
                    attributeList.add(att);
                }
            }
            // Hints are processed before xsi:type is resolved, so a type defined in a schema
            // document loaded here can be named by xsi:type on the same element.
            if (!fullSchemaLocation.isEmpty()) {
                processXsiSchemaLocation(fullSchemaLocation.toString(), location);
            }

            if (xsiTypeValue != null) {
                xsiType = processXsiType(xsiTypeValue, namespaces);
            }

            // A second pass over the original attributes picks up xsi:nil; a value that isn't a
            // boolean yields false and records an error.
            for (AttributeInfo att : attributes) {
                NodeName attName = att.getNodeName();
                if (attName.hasURI(NamespaceUri.SCHEMA_INSTANCE)) {
                    String value = att.getValue();
                    int fingerprint = attName.obtainFingerprint(getNamePool());
                    if (fingerprint == StandardNames.XSI_NIL) {
                        nilled = processXsiNil(value);
                    }
                }
            }

            newAttributes = SequenceTool.attributeMapFromList(attributeList);
        }


        // When the next receiver is a ValidationStack it gets the context, nil flag and error list
        // before startElement, so they apply to this element.
        if (nextReceiver instanceof ValidationStack) {

            ((ValidationStack) nextReceiver).setValidationContext(getValidationContext());
            ((ValidationStack) nextReceiver).setIsNilled(nilled);
            ((ValidationStack) nextReceiver).setXsiValidationErrors(xsiValidationErrors);
        }

        // Namespaces are recorded only after this element's location hints were processed, so a
        // hint for the element's own namespace is not yet counted as late.
        namespacesEncountered.add(elemName.getNamespaceUri());
        for (AttributeInfo att : attributes) {
            NamespaceUri uri = att.getNodeName().getNamespaceUri();
            namespacesEncountered.add(uri);
        }
        // Set even when null, so an xsi:type from an earlier element does not stay in force.
        getValidationContext().setXSIType(xsiType);

        // The element keeps its original type argument; only the attribute annotations may have
        // changed.
        nextReceiver.startElement(elemName, type, newAttributes, namespaces, location, properties);
    }

    /**
     * Process a schemaLocation or noNamespaceSchemaLocation attribute
     *
     * @param value      contents of that attribute
     * @param locationId the element identifier
     * @throws XPathException if schema document cannot be loaded
     */

    private void processXsiSchemaLocation(String value, Location locationId) throws XPathException {
        // The value is a sequence of (namespace, location) pairs; schema documents for namespaces
        // that are not yet present in the schema are loaded
        StringTokenizer tokenizer = new StringTokenizer(value, " \t\n\r", false);
        boolean ignore;

        // targetNS holds the namespace token awaiting its location; null means the next token
        // starts a new pair.
        NamespaceUri targetNS = null;
        List<Source> locationHints = new ArrayList<>();
        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();
            if (targetNS == null) {
                // The marker inserted by startElement maps back to the null namespace; any other
                // token is taken as a namespace URI.
                targetNS = tok.equals(NULL_NAMESPACE_MARKER) ? NamespaceUri.NULL : NamespaceUri.of(tok);
            } else {
                ignore = false;
                URI absoluteLocation = null;
                try {
                    // Relative locations resolve against the element's system ID; a location that
                    // cannot be made into a URI is ignored.
                    absoluteLocation = ResolveURI.makeAbsolute(tok, locationId.getSystemId());
                } catch (URISyntaxException err) {
                    ignore = true;
                }


                // If there are several targetNamespaces, some may have already been seen.
                // With XSD 1.1 a new location hint for such a namespace is ignored;
                // with XSD 1.0 it is reported as a recoverable error
                if (namespacesEncountered.contains(targetNS)) {
                    // For a namespace already met, the hint matters only if its absolute location
                    // is not among the locations the schema's target namespace map already holds
                    // for that namespace; a repeated location is dropped silently.
                    List<String> locationsForNamespace = (List) getValidationContext().getSchema().getTargetNamespaceMap().get(targetNS);
                    boolean locationIsNew = absoluteLocation != null &&
                            (locationsForNamespace == null || !locationsForNamespace.contains(absoluteLocation.toString()));
                    if (locationIsNew) {
                        // Under XSD 1.1 the late hint is dropped; otherwise the error is reported
                        // as recoverable and the hint still goes on to the loading checks below.
                        if (getConfiguration().getXsdVersion() == Configuration.XSD11) {
                            ignore = true;
                        } else {
                            String message;
                            if (targetNS.equals(NamespaceUri.NULL)) {
                                message = "xsi:noNamespaceSchemaLocation cannot appear after the first no-namespace element or attribute";
                            } else {
                                message = "xsi:schemaLocation namespace " + Err.wrap(targetNS.toUnicodeString()) +
                                        " has already appeared earlier in the instance document";
                            }
                            ValidationFailure failure = new ValidationFailure(message);
                            failure.setConstraintReference(1, "schema-loc", "4");
                            reportValidationError(failure, false, locationId);
                        }
                    } else {
                        ignore = true;
                    }
                }

                // Whenever ignore is false, absoluteLocation is non-null, because a failed
                // resolution sets ignore and nothing above resets it.
                if (!ignore) {
                    // Skip namespaces that are already in the schema or whose status does not allow loading
                    PreparedSchema existingSchema = getValidationContext().getSchema();
                    // Each skip clears targetNS before continue, because otherwise the next token
                    // would be read as a location for this namespace.
                    if (existingSchema.includesTargetNamespace(targetNS)) {
                        targetNS = null;
                        continue;
                    }
                    // Only namespace statuses 1 and 2 permit loading; any other status drops the
                    // hint.
                    int status = existingSchema.getNamespaceStatus(targetNS);
                    if (status != 1 && status != 2) {
                        targetNS = null;
                        continue;
                    }

                    // A location already part of the schema is not loaded again.
                    if (!existingSchema.includesSchemaLocation(absoluteLocation.toString())) {
                        locationHints.add(new StreamSource(absoluteLocation.toString()));
                    }
                }
                // We don't add the targetNamespace to namespacesEncountered at this point - we do that
                // only when we see actual elements in that namespace.

                targetNS = null;
            }
        }
        // A leftover namespace means the token count was odd: for "ns1 a.xsd ns2" the pair for ns2
        // has no location, so an error is reported and nothing is loaded for ns2.
        if (targetNS != null) {
            String message = "xsi:schemaLocation must contain an even number of URIs";
            ValidationFailure failure = new ValidationFailure(message);
            reportValidationError(failure, false, locationId);
        }
        // All new hints from this element are compiled together: the loaded documents form a new
        // schema, the existing schema is copied into it, the result is recompiled, and it replaces
        // the context's schema from then on.
        if (!locationHints.isEmpty()) {
            SchemaCompiler compiler = new SchemaCompiler((EnterpriseConfiguration)getConfiguration());

            PreparedSchema instanceSchema = compiler.loadSources(locationHints);
            getValidationContext().getSchema().copyTo(instanceSchema, compiler);
            compiler.recompile();
            getValidationContext().setSchema(instanceSchema);
        }
    }

    /**
     * Process an xsi:nil attribute found on the current element
     *
     * @param value contents of that attribute
     * @return the xsi:nil value (true or false), adjusted in the event of error.
     */

    private boolean processXsiNil(String value) {
        // The value is tidied and parsed by the xs:boolean rules; a value such as "yes" fails,
        // records an error and yields false.
        ConversionResult result = StringConverter.StringToBoolean.INSTANCE.convertString(StringView.of(value).tidy());
        if (result instanceof ValidationFailure) {
            String message = "The value of xsi:nil must be a boolean";
            ValidationFailure failure = new ValidationFailure(message);
            xsiValidationErrors.add(failure);
        }
        return result == BooleanValue.TRUE;
    }

    /**
     * Process an xsi:type attribute found on the current element
     *
     * @param value      contents of that attribute
     * @param nsResolver resolver for namespace prefixes
     * @return the type named by the xsi:type attribute
     */

    private SchemaType processXsiType(String value, NamespaceResolver nsResolver) {
        SchemaType declaredType = null;
        try {
            // Prefixes resolve through the element's in-scope namespaces; a malformed name or an
            // undeclared prefix raises XPathException, which is handled below as an invalid QName.
            StructuredQName qName = StructuredQName.fromLexicalQName(value, true, false, nsResolver);

            // A null from the schema means the type is unknown; in this and each other failure the
            // error is recorded and null is returned, so no xsi:type applies to the element.
            declaredType = getValidationContext().getSchema().getSchemaType(qName);
            if (declaredType == null) {
                String message = "Unknown type " + Err.wrap(value) + " specified in xsi:type attribute";
                ValidationFailure failure = new ValidationFailure(message);
                failure.setConstraintReference(1, "cvc-elt", "4.2");
                xsiValidationErrors.add(failure);
                return null;
            }
            // An abstract complex type cannot serve as an element's actual type.
            if (declaredType instanceof ComplexType && ((ComplexType) declaredType).isAbstract()) {
                String message = "Type " + Err.wrap(value) + " specified in xsi:type attribute is abstract";
                ValidationFailure failure = new ValidationFailure(message);
                failure.setConstraintReference(1, "cvc-type", "2");
                xsiValidationErrors.add(failure);
                return null;
            }
        } catch (XPathException e) {
            String message = "Invalid QName " + Err.wrap(value) + " specified in xsi:type attribute: " +
                    e.getMessage();
            ValidationFailure failure = new ValidationFailure(message);
            failure.setConstraintReference(1, "cvc-elt", "4.1");
            xsiValidationErrors.add(failure);
            return null;
        }
        return declaredType;
    }

    /**
     * Handle an end-of-document event
     */

    @Override
    public void endDocument() throws XPathException {
        // Downstream end-of-document processing runs first, then any invalidity seen in the
        // document is reported.
        super.endDocument();
        reportIfInvalid();
    }
}
