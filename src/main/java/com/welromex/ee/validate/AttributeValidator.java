/*
 * Validates the attributes of one element against the attribute group supplied through
 * setAttributeGroup, and picks a child validator for elements that match an element wildcard in
 * the content model. In validateAttributes, the first pass checks each incoming attribute against
 * the declared uses, the four implicitly allowed xsi attributes or the attribute wildcard, and
 * re-annotates the attribute when its value is valid. The second pass walks the declared uses,
 * reports missing required ones and, if the parse options ask for it, adds default or fixed
 * values. The found array, the ID count and the cache of the previous input map are shared between
 * calls, and startElement resets the ID count. processWildcardTerm applies the wildcard's
 * processContents mode and, outside XSD 1.0, checks the governing type against the
 * context-determined type.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.CompiledComplexType;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.AttributeLocation;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntToIntMap;

/**
 * This pipeline component performs schema validation on the attributes appearing on an element
 * whose type permits attributes, and handles wildcard terms in the element's content model.
 */

public abstract class AttributeValidator extends ContentValidator {

    // attributeWildcard, declaredAttributes, attributeCounterMap and found remain null
    // unless a non-null attribute group has been supplied


    private IntHashMap<AttributeUse> declaredAttributes;
    /**
     * Maps an attribute fingerprint to a slot in found. A lookup that returns the map's default
     * value means the fingerprint has no slot.
     */
    private IntToIntMap attributeCounterMap;
    /**
     * Allocated in setAttributeGroup with one entry per counter-map entry, so each counter the map
     * hands out is a valid index.
     */
    private boolean[] found;      // indexed by attribute counter, indicates whether the attribute was encountered
    /**
     * When this is null, only declared attributes and the four implicitly allowed xsi attributes
     * pass; any other attribute is reported as not allowed.
     */
    private AttributeWildcard attributeWildcard = null;
    /**
     * Counts the attributes whose declared type has xs:ID as its built-in base. startElement
     * resets it to zero.
     */
    private int idAttributes = 0;
    /**
     * Holds the declared type of the last attribute that had a declaration. Attributes without a
     * declaration leave it unchanged.
     */
    SimpleType latestAttributeType = null;

    /**
     * Cache keyed on the identity of the incoming map, together with the result and the namespace
     * bindings produced for it.
     */
    private AttributeMap previousAttributeMap;
    private AttributeMap previousValidatedAttributes;
    private List<NamespaceBinding> previousNamespaceBindings;

    /**
     * Create an AttributeValidator
     *
     * @param next the next receiver in the pipeline
     */

    public AttributeValidator(Receiver next) {
        super(next);
    }

    /**
     * A null group leaves all four fields as they were. A non-null group replaces them and
     * allocates a fresh found array.
     */
    public void setAttributeGroup(AttributeGroupDecl attributeGroup) {
        if (attributeGroup != null) {
            this.attributeWildcard = attributeGroup.getAttributeWildcard();
            this.declaredAttributes = attributeGroup.getDeclaredAttributes();
            this.attributeCounterMap = attributeGroup.getCounterMap();
            found = new boolean[attributeCounterMap.size()];
        }
    }

    /**
     * Validate the attributes of an element, returning the attributes with their type annotations
     * and any defaulted attributes added
     */

    @Override
    public AttributeMap validateAttributes(AttributeMap in, List<NamespaceBinding> additionalNamespaces)
            throws XPathException {
        // The test uses reference identity, not equality. On a hit, the namespace bindings
        // recorded last time are added again, so the prefixes chosen for defaulted attributes stay
        // declared.
        if (in == previousAttributeMap) {
            // Optimize the case where the same element appears repeatedly
            additionalNamespaces.addAll(previousNamespaceBindings);
            return previousValidatedAttributes;
        }
        PipelineConfiguration pipe = getPipelineConfiguration();
        // Attribute maps are extended by put, so result is reassigned after every attribute is
        // added.
        AttributeMap result = EmptyAttributeMap.INSTANCE;
        for (AttributeInfo att : in) {
            NodeName attName = att.getNodeName();
            String value = att.getValue();
            Location location = att.getLocation();
            SimpleType type = att.getType();
            int properties = att.getProperties();

            // The fingerprint is the key for both declaredAttributes and attributeCounterMap.
            int fingerprint = att.getNodeName().obtainFingerprint(getNamePool());
            // xsi:nil is reported when nil is disallowed, but it is still processed. After
            // trimming, "true" or "1" sets nilled unless nillability is IGNORED; for example " 1 "
            // trims to "1" and sets it. "false" leaves nilled as it was.
            if (fingerprint == StandardNames.XSI_NIL) {
                if (getNillability() == Nillability.DISALLOWED) {
                    reportNotNillable(attName, location);
                }
                String trimmed = Whitespace.trim(value);
                if (getNillability() != Nillability.IGNORED && (trimmed.equals("true") || trimmed.equals("1"))) {
                    this.nilled = true;
                }
            }

            // Keeps the incoming type unless the value later validates against a declared type.
            SimpleType annotation = type;
            // A prohibited use is handled as if the attribute were undeclared, so it falls through
            // to the xsi and wildcard checks below.
            AttributeUse use = declaredAttributes == null ? null : declaredAttributes.get(fingerprint);
            AttributeDecl decl = null;
            if (use != null && !use.isProhibited()) {
                decl = (AttributeDecl) use.getTarget();
                int counter = attributeCounterMap.get(fingerprint);
                // Only counters that exist mark the attribute as found. The second pass relies on
                // these marks to detect missing attributes.
                if (counter != attributeCounterMap.getDefaultValue()) {
                    found[counter] = true;
                }
            } else {
                boolean implicitlyAllowed = false;
                NamespaceUri uri = attName.getNamespaceUri();
                // xsi:type, xsi:nil, xsi:schemaLocation and xsi:noNamespaceSchemaLocation are
                // accepted without a declaration. Their decl stays null, so they keep their
                // incoming annotation.
                if (uri.equals(NamespaceUri.SCHEMA_INSTANCE) &&
                        (fingerprint == StandardNames.XSI_TYPE || fingerprint == StandardNames.XSI_NIL ||
                                fingerprint == StandardNames.XSI_SCHEMA_LOCATION || fingerprint == StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION)) {
                    implicitlyAllowed = true;
                }
                if (implicitlyAllowed) {
                    // no action
                } else if (attributeWildcard != null) {
                    PreparedSchema schema = getValidationContext().getSchema();
                    // A non-match is reported, but processing goes on, so the processContents
                    // lookup below still runs for this attribute.
                    if (!attributeWildcard.getWildcard().matches(attName, false, schema, null)) {
                        // This attribute can't appear
                        attributeDoesNotMatchWildcard(attName, schema, location);
                    }
                    // With "skip", decl stays null and the value is not checked. "lax" accepts a
                    // missing declaration, and "strict" reports one.
                    String process = attributeWildcard.getWildcard().getProcessContents();
                    if (!process.equals("skip")) {
                        // look up the declaration using the qualified attribute name
                        StructuredQName attributeName = attName.getStructuredQName();
                        // Looks up a global attribute declaration by the attribute's qualified
                        // name.
                        decl = getValidationContext().getSchema().getAttributeDecl(attributeName);
                        if (decl == null) {
                            if (process.equals("strict")) {
                                noAttributeDeclarationAvailable(attName, location);
                            }
                        }
                    }
                } else {
                    // not matched and no wildcard present: it is not allowed
                    attributeIsNotAllowed(attName, location);
                }
            }
            if (decl != null) {
                SimpleType declaredType = decl.getSimpleType();
                this.latestAttributeType = declaredType;
                // Testing the built-in base type means that user types derived from xs:ID count
                // too. The report fires only when the count reaches exactly 2 under XSD 1.0, so a
                // third ID attribute is not reported again.
                if (declaredType.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                    idAttributes++;
                    if (idAttributes == 2 && getConfiguration().getXsdVersion() == Configuration.XSD10) {
                        multipleIdAttributes(attName, location);
                    }
                }

                // The validation context itself provides the conversion rules used for lexical
                // validation.
                ConversionRules rules = getValidationContext();
                // Both fingerprints equal xs:NOTATION only when the declared type is xs:NOTATION
                // itself. The error is reported, and the value is still validated below.
                if (declaredType.getBuiltInBaseType().getFingerprint() == StandardNames.XS_NOTATION &&
                        declaredType.getFingerprint() == StandardNames.XS_NOTATION) {
                    // Only values whose type is derived from NOTATION via a restriction that specifies at least one enumeration value can be used.
                    notationIsAbstract(location);
                }
                // The namespace resolver is passed so that QName-like values can resolve their
                // prefixes in the element's scope.
                ValidationFailure err = declaredType.validateContent(
                        StringView.of(value).tidy(), getNamespaceResolver(), rules);
                if (err != null) {
                    // On failure, the attribute keeps its incoming annotation and raw value, and
                    // the fixed-value checks are skipped.
                    err.setConstraintReference(2, "cvc-complex-type", "3");

                    Location attLocation = makeAttributeLocation(attName, location);

                    reportValidationError(err, false, attLocation);
                } else {
                    // For user atomic types, the value becomes whatever getSharedInstance returns.
                    // That value is what is stored and what the fixed-value checks compare.
                    if (declaredType instanceof UserAtomicType) {
                        value = ((UserAtomicType) declaredType).getSharedInstance(value);
                    }
                    annotation = declaredType;

                    // check the value against any fixed value constraint
                    boolean matchesFixed = true;
                    // Fixed constraints on the use and on the declaration must both hold. Because
                    // of the short-circuit, the declaration's check runs only if the use's check
                    // passed.
                    if (use != null && use.getFixedValueConstraint() != null) {
                        matchesFixed = use.getFixedValueConstraint().testFixedValue(getConfiguration(),
                                StringView.of(value).tidy(),
                                declaredType, getNamespaceResolver());
                    }
                    if (decl.getFixedValueConstraint() != null) {
                        matchesFixed = matchesFixed && decl.getFixedValueConstraint().testFixedValue(getConfiguration(),
                                StringView.of(value).tidy(),
                                declaredType, getNamespaceResolver());
                    }
                    if (!matchesFixed) {
                        // The message shows the use's fixed value when there is a use, otherwise
                        // the declaration's.
                        mismatchWithFixedValue(attName, value, location, use, decl);
                    }

                }
            }

            // When a use exists, its inheritable flag decides. The declaration's flag matters only
            // for attributes without a use, such as wildcard-matched ones.
            if ((use != null && use.isInheritable()) || (use == null && decl != null && decl.isInheritable())) {
                getAttributeInheritor().notifyInheritableAttribute(attName, value, location, properties);
            }

            // Every incoming attribute is kept in the result, even one that was reported as
            // invalid or not allowed. It carries either the declared type or its original
            // annotation.
            result = result.put(new AttributeInfo(attName, annotation, value, location, properties));
        }

        // The second pass finds declared uses that no incoming attribute marked in found.
        if (declaredAttributes != null) {
            IntIterator keyIter = declaredAttributes.keyIterator();
            while (keyIter.hasNext()) {
                int key = keyIter.next();
                int counter = attributeCounterMap.get(key);
                if (!found[counter]) {
                    AttributeUse use = declaredAttributes.get(key);
                    // A missing required attribute is reported against the containing element.
                    // Optional ones get a default only when the parse options ask for default
                    // expansion.
                    if (use.isRequired()) {
                        String name = use.getTargetComponentName().getEQName();
                        String message = "Required attribute " + Err.wrap(name, Err.ATTRIBUTE) +
                                " is missing on " + getContainingElementName();
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-complex-type", "4");
                        ve.setSchemaType(getSchemaType());
                        reportValidationError(ve, true, getContainingElementLocationId());
                    } else if (pipe.getParseOptions().isExpandAttributeDefaults()) {
                        // The default value is preferred, and the fixed value is used only when
                        // there is no default.
                        UnicodeString value = use.getUnderlyingDefaultValue();
                        if (value == null) {
                            AtomicSequence fixed = use.getUnderlyingFixedValue();
                            value = fixed == null ? null : fixed.getUnicodeStringValue();
                            // TODO: if the fixed value is a QName or NOTATION, the prefix might need to be adjusted
                        }
                        if (value != null) {
                            // For namespace-sensitive types, the default is checked again against
                            // the prefixes in scope on this element.
                            if (use.getAttributeDeclaration().getSimpleType().isNamespaceSensitive()) {
                                checkNamespaceSensitiveDefaultValue(use, value);
                            }
                            NamePool pool = getNamePool();
                            NamespaceUri uri = use.getTargetComponentName().getNamespaceUri();
                            String prefix = null;
                            // Prefix choice, in order: the first non-empty in-scope prefix already
                            // bound to the URI, then the component's own prefix, then the name
                            // pool's suggestion, then "ns". If the candidate is bound to another
                            // URI, "1" is appended until it is free or matches; for example "ns"
                            // becomes "ns1", then "ns11".
                            if (!uri.isEmpty()) {
                                NamespaceResolver resolver = getNamespaceResolver();
                                Iterator<String> iter = resolver.iteratePrefixes();
                                while (iter.hasNext()) {
                                    String p = iter.next();
                                    // The empty prefix is skipped because an unprefixed attribute
                                    // name is in no namespace.
                                    if (!p.isEmpty() && uri.equals(resolver.getURIForPrefix(p, false))) {
                                        prefix = p;
                                        break;
                                    }
                                }
                                if (prefix == null) {
                                    prefix = use.getTargetComponentName().getPrefix();
                                    if (prefix.isEmpty()) {
                                        prefix = pool.suggestPrefixForURI(uri);
                                    }
                                    if (prefix == null) {
                                        prefix = "ns";
                                    }
                                    while (true) {
                                        NamespaceUri u = getNamespaceResolver().getURIForPrefix(prefix, false);
                                        if (u == null || u.equals(uri)) {
                                            break;
                                        }
                                        prefix = prefix + "1";
                                    }
                                    // A binding is added only when a new prefix had to be chosen.
                                    // The caller receives it through additionalNamespaces, and the
                                    // cache records it.
                                    additionalNamespaces.add(new NamespaceBinding(prefix, uri));
                                }
                            } else {
                                // An attribute in no namespace needs no prefix and no binding.
                                prefix = "";
                            }
                            // The defaulted attribute is rebuilt from the declared fingerprint,
                            // the chosen prefix and the declaration's type. It has no source
                            // location and is flagged as defaulted.
                            result = result.put(new AttributeInfo(
                                    new CodedName(key, prefix, getNamePool()),
                                    use.getAttributeDeclaration().getSimpleType(),
                                    value.toString(), Loc.NONE, ReceiverOption.DEFAULTED_ATTRIBUTE));
                        }
                    }
                }
            }
        }
        // The cache is updated only when the whole method finishes. If an error is thrown earlier,
        // the previous entry stays.
        previousAttributeMap = in;
        previousValidatedAttributes = result;
        previousNamespaceBindings = additionalNamespaces;
        return result;
    }

    /**
     * Uses the configuration's conversion rules, unlike the per-attribute check, which uses the
     * validation context. Errors are located at the containing element.
     */
    private void checkNamespaceSensitiveDefaultValue(AttributeUse use, UnicodeString value) throws XPathException {
        ValidationFailure err = use.getAttributeDeclaration().getSimpleType().validateContent(
                value, getNamespaceResolver(), getConfiguration().getConversionRules()
        );
        if (err != null) {
            String message = "The namespace-sensitive default value is invalid in the " +
                    "namespace context where it is being used";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, getContainingElementLocationId());
        }
    }

    private void mismatchWithFixedValue(NodeName attName, String value, Location location, AttributeUse use, AttributeDecl decl) throws XPathException {
        // If the fixed value is not a single atomic value, the message leaves the required value
        // out.
        AtomicSequence fixed = use != null ? use.getUnderlyingFixedValue() : decl.getFixedValue();
        String message = "The actual value " +
                Err.wrap(value, Err.VALUE) +
                " of attribute " + Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                " does not match the required fixed value " +
                (fixed instanceof AtomicValue ? Err.wrap(fixed.getUnicodeStringValue(), Err.VALUE) : "");
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-au", "0");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, false, makeAttributeLocation(attName, location));
    }

    private void notationIsAbstract(Location location) throws XPathException {
        String message = "Cannot validate against type xs:NOTATION (only against a subtype defining " +
                "an enumeration of values)";
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "enumeration-required-notation", "0");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, false, location);
    }

    private void multipleIdAttributes(NodeName attName, Location location) throws XPathException {
        String message = "Element has more than one ID attribute";
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-complex-type", "5");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, false, makeAttributeLocation(attName, location));
    }

    /**
     * Looks for a declared use with the same local name to hint at a different namespace. Only the
     * first such use is mentioned.
     */
    private void attributeIsNotAllowed(NodeName attName, Location location) throws XPathException {
        String possibleNamespaceMessage = "";
        // Do a quick search through locally-declared attributes, to see if the attribute exists in a different
        // namespace
        if (declaredAttributes != null) {
            Iterator<AttributeUse> candidates = declaredAttributes.valueIterator();
            while (candidates.hasNext()) {
                AttributeUse candidate = candidates.next();
                // Only the local part is compared, so a declared name in any namespace matches.
                if (candidate.getTargetComponentName().getLocalPart().equals(attName.getLocalPart())) {
                    NamespaceUri ns = candidate.getTargetComponentName().getNamespaceUri();
                    if (ns.isEmpty()) {
                        possibleNamespaceMessage = " (it would be allowed in no namespace)";
                    } else {
                        possibleNamespaceMessage = " (it would be allowed in namespace " + ns + ")";
                    }
                    break;
                }
            }
        }

        String message = "Attribute " + Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                " is not allowed on " + getContainingElementName() + possibleNamespaceMessage;
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-complex-type", "3");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, true, makeAttributeLocation(attName, location));
    }

    private void reportNotNillable(NodeName attName, Location location) throws XPathException {
        String message = "The element is not nillable, so xsi:nil must not be present";
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-elt", "3.1");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, true, makeAttributeLocation(attName, location));
    }

    private void noAttributeDeclarationAvailable(NodeName attName, Location location) throws XPathException {
        String message = "The <xs:anyAttribute> that matches attribute " +
                Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                " requires strict validation, but no attribute declaration is available";
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-wildcard", "2");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, false, makeAttributeLocation(attName, location));
    }

    private void attributeDoesNotMatchWildcard(NodeName attName, PreparedSchema schema, Location location) throws XPathException {
        // The wildcard supplies its own explanation, which is appended to the message.
        String reason = attributeWildcard.getWildcard().reasonForNonMatch(attName, false, schema, null);
        String message = "Attribute " + Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                " is not allowed on " + getContainingElementName() +
                ". " + reason;
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-complex-type", "3.2.1");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, false, makeAttributeLocation(attName, location));
    }

    /**
     * Ties the error location to both the containing element and the attribute name.
     */
    private AttributeLocation makeAttributeLocation(NodeName attName, Location location) {
        return new AttributeLocation(getContainingElement(), attName.getStructuredQName(), location);
    }

    public SimpleType getMostRecentAttributeType() {
        return latestAttributeType;
    }


    /**
     * Start of an element within the content model.
     *
     * @param elemName   the name of the element about to be validated
     * @param type       the type annotation of the element about to be validated
     * @param attributes the attributes of the element
     * @param namespaces the namespace declarations on this element
     * @param location   location information for this element
     * @param properties other relevant properties of the element
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
        // The ID count applies to a single element, so it is reset before the attributes of each
        // new element are validated.
        this.idAttributes = 0;

        // The nil check runs before anything is forwarded, so a nilled element with child elements
        // is reported first.
        checkNoChildrenWhenNil(location);
        if (childValidator instanceof SkipValidator) {
            // The bit is added before the call below, so the properties passed on carry it when
            // the child will not be validated.
            properties |= 0x400000;
        }
        super.startElement(elemName, type, attributes, namespaces, location, properties);
        // Queued messages are emitted as comments right after the start tag, and only if the
        // element was found locally invalid.
        if (locallyInvalid && pendingMessages != null) {
            for (String pendingMessage : pendingMessages) {
                nextReceiver.comment(StringView.of(pendingMessage), Loc.NONE, ReceiverOption.NONE);
            }
        }
    }

    /**
     * Character data.
     *
     * @param chars  The characters
     * @param locationId Location of the characters in the source document
     * @param properties Bit-significant properties of the text node
     */

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        // Text inside a nilled element is reported, and the text is still passed on unchanged.
        checkNoCharactersWhenNil(locationId);
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
     * Process a wildcard (anyElement) in the content model
     *
     * @param card          A representation of the particulars of the wildcard
     * @param elementName   the XML name of the element being processed
     * @param locationId    the location of the element in the principal source document
     * @return the type annotation to be applied to the element that matched the wildcard
     */

    protected SchemaType processWildcardTerm(Wildcard card, NodeName elementName, Location locationId) throws XPathException {

        StructuredQName elementQName = elementName.getStructuredQName();
        int fingerprint = elementName.getFingerprint();

        Configuration config = getConfiguration();
        SchemaType annotation;

        PipelineConfiguration pipe = getPipelineConfiguration();
        // Always 0 on the paths below.
        int wmk = 0;
        String mode = card.getProcessContents();
        SchemaType xsiType = getValidationContext().getXSIType();
        // "strict" and "lax" have their own branches. Any other value, including "skip", takes the
        // default branch.
        switch (mode) {

            case "strict": {
                // Only global element declarations are looked up, by fingerprint.
                ElementDecl decl = getValidationContext().getSchema().getElementDecl(fingerprint);
                if (decl == null) {
                    // With no declaration and no xsi:type, strict mode reports an error and
                    // returns at once. That skips setting the containing element and the
                    // derivation check below.
                    if (xsiType == null) {
                        String message = "No element declaration found for element " + Err.wrap(elementName.getDisplayName(), Err.ELEMENT);
                        if (getContainingElement() != null) {
                            message = "In content of " + getContainingElementName() + ": " + message;
                        }
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-wildcard", "2");
                        ve.setSchemaType(getSchemaType());
                        reportValidationError(ve, true, locationId);
                        return AnyType.INSTANCE;
                    } else {
                        // With xsi:type but no declaration, the child validator is built from a
                        // null declaration.
                        makeChildValidator(null, elementQName, locationId, wmk);
                    }
                } else {
                    makeChildValidator(decl, elementQName, locationId, wmk);
                }
                childValidator.setContainingElement(elementName.getStructuredQName(), locationId);
                annotation = childValidator.getAnnotation();
                break;
            }

            case "lax": {
                ElementDecl decl = getValidationContext().getSchema().getElementDecl(fingerprint);
                if (decl == null) {
                    // Lax mode with xsi:type builds the validator directly and collects failures
                    // in a list. If there are any, the first is reported and the element falls
                    // back to a SkipValidator with an xs:anyType annotation.
                    if (xsiType != null) {
                        // validate using the type named in the xsi:type attribute
                        List<ValidationFailure> failures = new ArrayList<>(1);
                        childValidator = makeValidator(null, elementQName, locationId, getValidationContext(),
                                xsiType, wmk, pipe, getNextReceiver(), failures);
                        if (!failures.isEmpty()) {
                            reportValidationError(failures.get(0), true, locationId);
                            childValidator = new SkipValidator(getNextReceiver());
                            annotation = AnyType.INSTANCE;
                            break;
                        }
                        annotation = childValidator.getAnnotation();
                        break;
                    }
                    // there is no element declaration
                    childValidator = new LaxValidator(getNextReceiver());
                    childValidator.setContainingElement(elementQName, locationId);
                    annotation = AnyType.INSTANCE;
                    break;
                }
                // there is an element declaration for a globally declared element
                makeChildValidator(decl, elementQName, locationId, wmk);
                childValidator.setContainingElement(elementQName, locationId);
                annotation = childValidator.getAnnotation();
                break;
            }

            // Besides the annotation and a SkipValidator, the child only receives the validation
            // context.
            default:
                // processContents="skip": the element is not validated
                annotation = AnyType.INSTANCE;
                childValidator = new SkipValidator(getNextReceiver());
                childValidator.setValidationContext(getValidationContext());
                break;
        }

        // Skipped elements, including the lax fallback, bypass the derivation check.
        if (!(childValidator instanceof SkipValidator)) {
            // if the element appears in a wildcard, it's possible to have a type D in the wildcard,
            // and the element might match a particle of the parent complex type that has D' for
            // the context-determined declaration of the element, where D is not validly derived
            // from D'.
            UserComplexType containingType = (UserComplexType) getSchemaType();
            CompiledComplexType compiledContainingType = getValidationContext().getSchema().getCompiledComplexType(containingType);
            if (getValidationContext().getSchema().getXsdVersion() != Configuration.XSD10) {
                // this check is not made under XSD 1.0
                SchemaType contextDeterminedType =
                        compiledContainingType.getContextDeterminedTypeForElement(elementQName);
                SchemaType governingType = childValidator.getSchemaType();
                // The check runs only when both types are known. checkTypeDerivationIsOK signals a
                // non-derived governing type by throwing SchemaException, which is turned into a
                // validation error carrying its message.
                if (contextDeterminedType != null && governingType != null) {
                    try {
                        config.checkTypeDerivationIsOK(
                                governingType, contextDeterminedType, 0);
                    } catch (SchemaException err) {
                        String message = "The governing type (" + governingType.getDescription() +
                                ") of the " + Err.wrap(elementName.getDisplayName(), Err.ELEMENT) +
                                " element which matches against a wildcard is not substitutable for the " +
                                "context-determined type of the element particle named " +
                                elementName.getDisplayName() + " within the content model of type " +
                                containingType.getDescription() +
                                ". " + err.getMessage();
                        ValidationFailure verr = new ValidationFailure(message);
                        verr.setConstraintReference(1, "cvc-complex-type", "5");
                        verr.setSchemaType(getSchemaType());
                        reportValidationError(verr, true, locationId);
                    }
                }
            }
        }

        // On most paths this is the child validator's annotation; skipped and undeclared lax
        // elements get xs:anyType.
        return annotation;
    }


}
