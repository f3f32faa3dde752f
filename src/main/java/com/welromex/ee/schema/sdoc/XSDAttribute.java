/*
 * Converts an xs:attribute element into an AttributeDecl, an AttributeUse, or both. A top-level
 * declaration with a name gets only a declaration. A local one with a name also gets a use that
 * targets its own declaration. A ref gets only a use that names a global declaration.
 * prepareAttributes works out form, name, target namespace, default or fixed value, type, use and
 * inheritable, and attaches a namespace resolver when a value constraint may need one. validate
 * later binds the declaration to its nearest enclosing complex type and checks the order of child
 * elements. postValidate then makes an inline simpleType child the declaration's type.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.ValueConstraint;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.Optionality;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.nodetest.AnyGNode;
import net.sf.saxon.str.StringView;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * An xs:attribute element in the schema document
 */

public class XSDAttribute extends SchemaElement {

    /**
     * Set only when a name attribute is present.
     */
    private AttributeDecl attributeDecl = null;
    /**
     * Set for any local declaration with a name and for every ref; it stays null for a top-level
     * declaration.
     */
    private AttributeUse attributeUse = null;
    private boolean foundAnnotation = false;
    private boolean foundSimpleType = false;
    private boolean typeSpecified = false;
    private boolean isReference = false;

    /**
     * Constructor
     */

    public XSDAttribute() {
        
    }
    

    /**
     * Prepare attributes of this element
     */

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        // Top-level declarations must be named, and form, ref, targetNamespace and use are not
        // permitted for them.
        if (isTopLevel()) {
            String[] allowed = {"default", "fixed", "id", "inheritable", "name", "type"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"default", "fixed", "form", "id", "inheritable", "name", "ref", "targetNamespace", "type", "use"};
            allowAttributes(atts, allowed);
        }

        isReference = atts.getValue(NamespaceUri.NULL, "ref") != null;

        // Works out the effective form. An explicit value is used if valid, and an invalid value
        // becomes "qualified". A top-level declaration is always qualified. A local one takes the
        // schema's attributeFormDefault, or "unqualified" if that is absent. For example, a local
        // attribute with no form in a schema that sets no default becomes unqualified.
        String form = atts.getValue(NamespaceUri.NULL, "form");
        if (form != null) {
            if (isReference) {
                mutuallyExclusiveAttributes("form", "ref");
            }
            if (!(form.equals("qualified") || form.equals("unqualified"))) {
                invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
                form = "qualified";
            }
        } else if (isTopLevel()) {
            form = "qualified";
        } else {
            form = getXSDSchemaElement().getAttributeFormDefault();
            if (form == null) {
                form = "unqualified";
            }
        }

        // A local targetNamespace needs XSD 1.1 and a name, and cannot be combined with form.
        String localTargetNamespace = atts.getValue(NamespaceUri.NULL, "targetNamespace");
        if (localTargetNamespace != null) {
            if (getXSDSchemaElement().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                error("The targetNamespace cannot be defined locally unless XSD 1.1 is enabled");
            }
            if (atts.getValue(NamespaceUri.NULL, "name") == null) {
                error("If there is no @name then there must be no @targetNamespace");
            }
            checkMutuallyExclusiveAttributes("targetNamespace", "form");
        }

        String attValue = atts.getValue(NamespaceUri.NULL, "name");
        StructuredQName attName = null;
        if (attValue != null) {
            attributeDecl = new AttributeDecl((EnterpriseConfiguration) getConfiguration(), isTopLevel());
            attributeDecl.setLocator(this);
            if (attValue.equals("xmlns")) {
                error("The attribute name 'xmlns' is reserved");
            }
            if (atts.getValue(NamespaceUri.NULL, "ref") != null) {
                mutuallyExclusiveAttributes("name", "ref");
                // Sets a reserved invalid name so that later stages do not report further errors
                // about the same attribute.
                attName = StandardNames.SQ_XS_INVALID_NAME;  // avoids duplicate error messages later
            } else {
                try {
                    // Unqualified local names with no explicit target namespace are resolved in a
                    // different mode from qualified names; only qualified names are checked
                    // against the xsi namespace.
                    if (localTargetNamespace == null && !"qualified".equals(form)) {
                        attName = getComponentName(attValue, 2);
                    } else {
                        if (getXSDSchemaElement().getTargetNamespace().equals(NamespaceUri.SCHEMA_INSTANCE)) {
                            error("Attributes cannot be declared in the 'xsi:' namespace");
                        }
                        attName = getComponentName(attValue, 1);
                    }
                    attributeDecl.setAttributeName(attName);
                } catch (SchemaException err) {
                    error(err.getMessage());
                    attName = StandardNames.SQ_XS_INVALID_NAME;  // avoids duplicate error messages later
                }
            }
            attributeDecl.setAttributeName(attName);


            // A named local attribute is both declared and used here, so the use targets the new
            // declaration directly and needs no lookup later.
            if (!isTopLevel()) {
                attributeUse = new AttributeUse((EnterpriseConfiguration) getConfiguration());
                attributeUse.setTargetComponentName(attributeDecl.getComponentName());
                attributeUse.setTarget(attributeDecl);
                attributeUse.setLocator(this);
            }
        }

        attValue = atts.getValue(NamespaceUri.NULL, "ref");
        if (attValue != null) {
            attributeUse = new AttributeUse((EnterpriseConfiguration) getConfiguration());
            attributeUse.setLocator(this);
            try {
                attName = getComponentName(attValue, 0);
                attributeUse.setTargetComponentName(attName);
                // References into the xsi namespace are resolved at once: the built-in xsi schema
                // is copied into the schema being compiled so that the reference can find its
                // target.
                if (attName.hasURI(NamespaceUri.SCHEMA_INSTANCE)) {
                    // set up a reference to the XSI namespace
                    SchemaCompiler compiler = getXSDSchemaElement().getSchemaCompiler();
                    PreparedSchema xsi = compiler.getSchemaForBuiltInNamespace(NamespaceUri.SCHEMA_INSTANCE);
                    xsi.copyTo(compiler.getPreparedSchema(), compiler);
                    attributeUse.tryToResolve(compiler, true);
                }
            } catch (SchemaException err) {
                attName = StandardNames.SQ_XS_INVALID_NAME;  // avoids duplicate error messages later
                error(err.getMessage());
            }
        }

        // Covers an attribute with neither name nor ref, so the checks below can call hasURI
        // without a null name.
        if (attName == null) {
            attName = StandardNames.SQ_XS_INVALID_NAME;
        }

        attValue = atts.getValue(NamespaceUri.NULL, "default");
        // Default values on xsi attributes are ignored. Otherwise the constraint goes on the use
        // when there is one, so for a local attribute it is attached to the use, not the
        // declaration.
        if (attValue != null && !attName.hasURI(NamespaceUri.SCHEMA_INSTANCE)) {
            ValueConstraint vc = new ValueConstraint(ValueConstraint.Variety.DEFAULT, StringView.tidy(attValue));
            if (attributeUse != null) {
                attributeUse.setValueConstraint(vc);
            } else if (attributeDecl != null) {
                attributeDecl.setValueConstraint(vc);
            }
        }

        processId();

        attValue = atts.getValue(NamespaceUri.NULL, "fixed");
        if (attValue != null) {
            // The exclusivity error is skipped for xsi names, matching the way their defaults are
            // ignored above. The fixed constraint is applied after the default, on the same
            // target.
            if (atts.getValue(NamespaceUri.NULL, "default") != null && !attName.hasURI(NamespaceUri.SCHEMA_INSTANCE)) {
                mutuallyExclusiveAttributes("fixed", "default");
            }
            ValueConstraint vc = new ValueConstraint(ValueConstraint.Variety.FIXED, StringView.tidy(attValue));
            if (attributeUse != null) {
                attributeUse.setValueConstraint(vc);
            } else if (attributeDecl != null) {
                attributeDecl.setValueConstraint(vc);
            }
        }

        attValue = atts.getValue(NamespaceUri.NULL, "type");
        int typeFingerprint = -1;
        // With no type attribute the declaration starts as xs:anySimpleType; an inline simpleType
        // child can replace this in postValidate.
        if (attValue == null) {
            // type defaults to xs:anySimpleType
            if (attributeDecl != null) {
                attributeDecl.setSimpleType(AnySimpleType.INSTANCE);
            }
        } else {
            typeSpecified = true;
            if (isReference) {
                mutuallyExclusiveAttributes("type", "ref");
                // Returning early here skips the use, inheritable and namespace-resolver steps for
                // this element.
                return;
            }
            try {
                typeFingerprint = getFingerprint(attValue, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            checkPermittedType(typeFingerprint, attValue, "an attribute type");
            if (attributeDecl != null) {
                attributeDecl.setTypeReference(new TypeReference(typeFingerprint, getSchema().getConfiguration(), this));
            }
        }

        attValue = atts.getValue(NamespaceUri.NULL, "use");
        if (attValue != null) {
            boolean hasDefault = atts.getValue(NamespaceUri.NULL, "default") != null;
            // A default forces use="optional", and an error substitutes "optional" for any other
            // value. Under any language version other than XSD 1.0, fixed together with
            // "prohibited" is also rejected.
            if (hasDefault && !attValue.equals("optional")) {
                error("When @default is present, the @use attribute must have the value \"optional\"");
                attValue = "optional";
            }
            boolean hasFixed = atts.getValue(NamespaceUri.NULL, "fixed") != null;
            if (hasFixed && attValue.equals("prohibited")
                    && getXSDSchemaElement().getSchemaCompiler().getLanguageVersion() != Configuration.XSD10) {
                error("When @fixed is present, the @use attribute must not have the value \"prohibited\"");
                attValue = "optional";
            }
            Optionality useFlag;
            switch (attValue) {
                case "required":
                    useFlag = Optionality.REQUIRED;
                    break;
                case "optional":
                    useFlag = Optionality.OPTIONAL;
                    break;
                case "prohibited":
                    useFlag = Optionality.PROHIBITED;
                    break;
                default:
                    invalidAttributeValue("use", attValue, "Must be required|optional|prohibited");
                    useFlag = Optionality.OPTIONAL;
                    break;
            }
            // The use flag is stored only on an attribute use, so on a top-level declaration it
            // has no effect.
            if (attributeUse != null) {
                attributeUse.setUse(useFlag);
            }
        }

        // Note: the inheritable attribute appears only in XSD 1.1
        String inheritAtt = atts.getValue(NamespaceUri.NULL, "inheritable");
        if (inheritAtt != null) {
            if (getXSDSchemaElement().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                error("The inheritable attribute cannot be used unless XSD 1.1 is enabled");
            }
            boolean inherit = parseBooleanAttribute("inheritable", inheritAtt);
            if (attributeUse != null) {
                // The use records inheritability as the integer 1 or 0, while the declaration
                // takes a boolean.
                attributeUse.setInheritable(inherit ? 1 : 0);
            }
            if (attributeDecl != null) {
                attributeDecl.setInheritable(inherit);
            }
        }

        // A resolver is attached whenever a default or fixed value exists. It is left off only
        // when the type is a built-in, found by a fingerprint below 1024, that is not
        // namespace-sensitive. For example, type="xs:QName" keeps the resolver, as does an
        // attribute with no type or a user-defined type.
        if (atts.getValue(NamespaceUri.NULL, "fixed") != null || atts.getValue(NamespaceUri.NULL, "default") != null) {
            boolean needResolver = true;
            if (typeSpecified && typeFingerprint < 1024) {
                SchemaType type = BuiltInType.getSchemaType(typeFingerprint);
                if (type instanceof SimpleType && !((SimpleType) type).isNamespaceSensitive()) {
                    needResolver = false;
                }
            }
            if (needResolver) {
                NamespaceResolver resolver = makeNamespaceContext();
                if (attributeDecl != null) {
                    attributeDecl.setNamespaceResolver(resolver);
                }
                if (attributeUse != null) {
                    attributeUse.setNamespaceResolver(resolver);
                }
            }
        }
    }

    /**
     * Get the associated attribute declaration
     *
     * @return the associated attribute declaration
     */

    public AttributeDecl getAttributeDeclaration() {
        return attributeDecl;
    }

    /**
     * Get the associated attribute use
     *
     * @return the associated attribute use
     * if this is relevant
     */

    public AttributeUse getAttributeUse() {
        return attributeUse;
    }

    /**
     * Validate the element
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Only a local targetNamespace that differs from the schema's own target namespace needs
        // the extra check.
        String localTargetNamespace = getAttributeValue(NamespaceUri.NULL, "targetNamespace");
        if (localTargetNamespace != null &&
                !NamespaceUri.of(localTargetNamespace).equals(getXSDSchemaElement().getTargetNamespace())) {
          checkLocalTargetNamespace("attribute");
        }


        NodeInfo anc;
        loop:

        if (attributeDecl != null) {
            // Walks up the ancestors and records the first XSDComplexType found; breaking out of
            // the labelled block stops at the nearest one.
            SequenceIterator ancIter = iterateAncestorAxis(AnyGNode.TEST);
            while ((anc = (NodeInfo) ancIter.next()) != null) {
                if (anc instanceof XSDComplexType) {
                    attributeDecl.setContainingComplexType(((XSDComplexType) anc).getComplexType());
                    break loop;
                }
            }
        }

        // Allowed children are at most one annotation, which must come before any simpleType, and
        // at most one simpleType, which cannot appear with @type or @ref. Anything else is
        // reported as illegal.
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            if (fp == 578) { // xs:annotation
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                if (foundSimpleType) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if (fp == 621) { // xs:simpleType
                if (typeSpecified) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "type");
                }
                if (isReference) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "ref");
                }
                if (foundSimpleType) {
                    duplicateElement("simpleType");
                }

                foundSimpleType = true;
            } else {
                illegalElement(child);
            }
        }
    }

    /**
     * Perform second level of validation
     *
     * @param compiler the Schema compiler
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Runs after validate, so an inline simpleType child already has its definition. That
        // definition becomes the declaration's type and is linked back to the declaration as its
        // containing component. Nothing is linked for a reference, because it has no declaration.
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            if (fp == 621) { // xs:simpleType
                if (attributeDecl != null) {
                    SimpleTypeDefinition simpleTypeDef = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(simpleTypeDef.getFingerprint(), getSchema().getConfiguration(), this);
                    attributeDecl.setTypeReference(ref);
                    simpleTypeDef.setContainingDeclaration(attributeDecl.getComponentName(), false);
                    simpleTypeDef.setContextComponent(attributeDecl);
                }
            }
        }
    }

}
