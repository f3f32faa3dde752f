/*
 * Builds the components for an xs:element: a top-level one gets an ElementDecl only, and a local
 * one gets an ElementParticle that points either to a named global declaration (ref) or to a local
 * ElementDecl. prepareAttributes reads every attribute, fills the declaration and sets the
 * particle's occurrence limits. validate checks the order of the children and records the complex
 * type or named group that encloses a local declaration. postValidate attaches the anonymous type,
 * the type alternatives and the identity constraints built by the children. The fields set by
 * prepareAttributes drive both later phases, so it has to run first.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.ValueConstraint;

import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.str.StringView;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:element element in a schema document. A top-level xs:element defines a global element
 * declaration; a local one defines an element particle, which either refers to a global declaration
 * (ref) or holds a local declaration.
 */

public class XSDElement extends SchemaElement {

    /**
     * Null for a ref particle, which makes postValidate do nothing.
     */
    private ElementDecl elementDecl = null;
    /**
     * Null for a top-level declaration.
     */
    private ElementParticle particle = null;
    private boolean typeSpecified = false;
    /**
     * When true, validate allows only xs:annotation children.
     */
    private boolean isReference = false;

    /**
     * Constructor
     */

    public XSDElement() {

    }

    /**
     * Prepare attributes of this element
     */

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        XSDSchemaElement schemaElement = getXSDSchemaElement();
        boolean topLevel = isTopLevel();
        if (topLevel) {
            String[] allowed = {"abstract", "block", "default", "final", "fixed", "id", "name", "nillable",
                    "substitutionGroup", "type"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"block", "default", "fixed", "form", "id", "maxOccurs", "minOccurs", "name",
                    "nillable", "ref", "targetNamespace", "type"};
            allowAttributes(atts, allowed);
        }
        processId();

        String name = atts.getValue(NamespaceUri.NULL, "name");
        String ref = atts.getValue(NamespaceUri.NULL, "ref");
        isReference = ref != null;

        // Only local elements have a particle, and only they have minOccurs and maxOccurs; absent
        // values default to 1.
        if (!topLevel) {
            particle = new ElementParticle(config, this);
            String min = atts.getValue(NamespaceUri.NULL, "minOccurs");
            String max = atts.getValue(NamespaceUri.NULL, "maxOccurs");
            int minOccurs = min == null ? 1 : parseOccurrence("minOccurs", min);
            int maxOccurs = max == null ? 1 : parseOccurrence("maxOccurs", max);
            if (minOccurs >= 0) {
                particle.setMinOccurs(minOccurs);
            }
            if (maxOccurs >= -1) {
                particle.setMaxOccurs(maxOccurs);
                if (maxOccurs != Particle.UNBOUNDED && minOccurs > maxOccurs) {
                    error("The value of @minOccurs must not exceed the value of @maxOccurs");
                }
            }
            // Each conflicting attribute is reported, but processing goes on so that the reference
            // is still resolved.
            if (isReference) {
                if (name != null) {
                    mutuallyExclusiveAttributes("name", "ref");
                }
                String[] excluded = {"block", "default", "fixed", "form", "nillable", "targetNamespace", "type"};
                for (String att : excluded) {
                    if (atts.getValue(NamespaceUri.NULL, att) != null) {
                        mutuallyExclusiveAttributes(att, "ref");
                    }
                }
                try {
                    particle.setTargetComponentName(getComponentName(ref, 0));
                } catch (SchemaException err) {
                    error(err.getMessage());
                    // On a bad QName a placeholder name is stored, so the particle always has a
                    // target name for later stages.
                    particle.setTargetComponentName(StandardNames.SQ_XS_INVALID_NAME);
                }
                // A reference creates no local declaration, so elementDecl stays null.
                return;
            } else if (name == null) {
                // The error is reported, but a declaration is still built with a null name.
                error("A local xs:element must have either a @name or a @ref attribute");
            }
        }

        elementDecl = new ElementDecl(config, topLevel, this);
        elementDecl.setGeneratedId(FnNamespaceSchema.generateElementDeclId());
        elementDecl.setSchemaDocumentURI(getSystemId());

        // Top-level declarations are always qualified. Local ones follow @form, or the schema's
        // elementFormDefault, unless they have a targetNamespace attribute of their own.
        String localTargetNamespace = atts.getValue(NamespaceUri.NULL, "targetNamespace");
        String form = atts.getValue(NamespaceUri.NULL, "form");
        if (form != null && !(form.equals("qualified") || form.equals("unqualified"))) {
            invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
            // An invalid form value falls back to qualified, so the rest of the method still has a
            // usable value.
            form = "qualified";
        }
        // A local targetNamespace forces a qualified name and is checked against @form; under XSD
        // 1.0 it is reported as an error, yet the value is still used.
        if (localTargetNamespace != null) {
            if (schemaElement.getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                error("The targetNamespace cannot be defined locally unless XSD 1.1 is enabled");
            }
            checkMutuallyExclusiveAttributes("targetNamespace", "form");
            form = "qualified";
        } else if (topLevel) {
            form = "qualified";
        } else if (form == null) {
            // For example, a local element with no @form in a schema without elementFormDefault
            // ends up unqualified, which selects 2 in the name lookup below.
            form = schemaElement.getElementFormDefault();
            if (form == null) {
                form = "unqualified";
            }
        }
        // a missing name has already been reported
        elementDecl.setElementName(getComponentNameOrInvalid(name, form.equals("qualified") ? 1 : 2));
        // A local declaration is held by its particle, so the particle points to the declaration
        // directly instead of by name.
        if (particle != null) {
            particle.setReference(elementDecl);
        } else {
            // a global element is a member of its own substitution group
            getSchema().addSubstitutionGroupMember(elementDecl, elementDecl);
        }

        String attValue = atts.getValue(NamespaceUri.NULL, "type");
        if (attValue != null) {
            // Set before the lookup, so an anonymous type child is still reported even if this
            // QName fails to resolve.
            typeSpecified = true;
            try {
                int typeFingerprint = getFingerprint(attValue, 0);
                checkPermittedType(typeFingerprint, attValue, "an element type");
                elementDecl.setTypeReference(new TypeReference(typeFingerprint, config, this));
            } catch (SchemaException err) {
                // When resolution fails no type reference is stored, and the error is reported on
                // this element.
                error(err.getMessage());
            }
        }

        attValue = atts.getValue(NamespaceUri.NULL, "nillable");
        if (attValue != null) {
            elementDecl.setNillable(parseBooleanAttribute("nillable", attValue));
        }

        attValue = atts.getValue(NamespaceUri.NULL, "abstract");
        if (attValue != null) {
            elementDecl.setAbstract(parseBooleanAttribute("abstract", attValue));
        }

        attValue = atts.getValue(NamespaceUri.NULL, "block");
        // With no @block, the schema's blockDefault is used unchanged.
        elementDecl.setBlock(attValue == null
                                     ? schemaElement.getBlockDefault()
                                     : parseFinalOrBlock("block", attValue, 19));

        attValue = atts.getValue(NamespaceUri.NULL, "final");
        // only extension and restriction are relevant to element declarations
        elementDecl.setFinalProhibitions(attValue == null
                                                 ? schemaElement.getFinalDefault() & 3
                                                 : parseFinalOrBlock("final", attValue, 3));

        String defaultValue = atts.getValue(NamespaceUri.NULL, "default");
        String fixedValue = atts.getValue(NamespaceUri.NULL, "fixed");
        // Both values are reported as conflicting, and the default value is then used because it
        // is tested first.
        if (defaultValue != null && fixedValue != null) {
            mutuallyExclusiveAttributes("default", "fixed");
        }
        if (defaultValue != null) {
            elementDecl.setValueConstraint(
                    new ValueConstraint(ValueConstraint.Variety.DEFAULT, StringView.tidy(defaultValue)));
        } else if (fixedValue != null) {
            elementDecl.setValueConstraint(
                    new ValueConstraint(ValueConstraint.Variety.FIXED, StringView.tidy(fixedValue)));
        }
        // the namespaces are kept for interpreting QName-valued defaults and for type alternatives
        elementDecl.setNamespaceResolver(makeNamespaceContext());

        attValue = atts.getValue(NamespaceUri.NULL, "substitutionGroup");
        if (attValue != null) {
            // The value is split on whitespace, so it can name several heads; each is resolved
            // separately, and one that fails does not stop the rest.
            StringTokenizer st = new StringTokenizer(attValue, " \t\n\r");
            int count = 0;
            while (st.hasMoreTokens()) {
                String head = st.nextToken();
                try {
                    elementDecl.addSubstitutionGroupHead(getComponentName(head, 0));
                } catch (SchemaException err) {
                    error(err.getMessage());
                }
                count++;
            }
            // For example, "a:h b:h" gives a count of 2, and an all-whitespace value gives 0;
            // either is reported only under XSD 1.0.
            if (count != 1 && schemaElement.getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                invalidAttributeValue("substitutionGroup", attValue,
                                      "XSD 1.0 requires exactly one substitution group head");
            }
        }
    }

    /**
     * Get the global element declaration, or the local declaration held by the particle
     *
     * @return the element declaration, or null if this is a reference to a global declaration
     */

    public ElementDecl getElementDeclaration() {
        return elementDecl;
    }

    /**
     * Get the particle representing a local xs:element in a content model
     *
     * @return the particle, or null for a top-level declaration
     */

    public ElementParticle getParticle() {
        return particle;
    }

    /**
     * Validate the element
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // A local targetNamespace equal to the schema's own target namespace needs no further
        // check.
        String localTargetNamespace = getAttributeValue(NamespaceUri.NULL, "targetNamespace");
        if (localTargetNamespace != null &&
                !NamespaceUri.of(localTargetNamespace).equals(getXSDSchemaElement().getTargetNamespace())) {
            checkLocalTargetNamespace("element");
        }

        // Allowed children: annotation?, (simpleType | complexType)?, alternative*,
        // (unique | key | keyref)*
        int stage = 0;
        boolean foundAnnotation = false;
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            // A reference takes its content from the global declaration, so anything but an
            // annotation is reported and skipped.
            if (isReference && fp != 578) {
                illegalElement(child);
                continue;
            }
            switch (fp) {
                case 578: // xs:annotation
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    } else if (stage > 0) {
                        mustBeFirstElement("annotation");
                    }
                    foundAnnotation = true;
                    break;
                case 621: // xs:simpleType
                case 588: // xs:complexType
                    String local = child.getLocalPart();
                    // Any stage of 1 or more counts here: a second type, or a type after an
                    // alternative or an identity constraint, is reported as a duplicate.
                    if (stage >= 1) {
                        duplicateElement(local);
                    } else if (typeSpecified) {
                        mutuallyExclusiveElementAndAttribute(local, "type");
                    }
                    stage = Math.max(stage, 1);
                    break;
                case 577: // xs:alternative
                    // An alternative after an identity constraint is reported, and stage is then
                    // set back to 2.
                    if (stage > 2) {
                        error("xs:alternative must precede any identity constraints");
                    }
                    stage = 2;
                    break;
                case 599: // xs:key
                case 600: // xs:keyref
                case 625: // xs:unique
                    // Identity constraints may repeat and mix, so they only move stage forward.
                    stage = 3;
                    break;
                default:
                    illegalElement(child);
            }
        }

        // a local declaration records the complex type or model group in which it appears
        if (elementDecl != null && !elementDecl.isGlobal()) {
            // The walk stops at the nearest enclosing XSDComplexType or XSDGroup, or when it
            // leaves the schema element tree.
            for (NodeInfo anc = getParent(); anc instanceof SchemaElement; anc = anc.getParent()) {
                if (anc instanceof XSDComplexType) {
                    UserComplexType type = ((XSDComplexType) anc).getComplexType();
                    elementDecl.setContainingComplexType(type);
                    break;
                } else if (anc instanceof XSDGroup) {
                    elementDecl.setContainingModelGroup(((XSDGroup) anc).getGroupDeclaration());
                    break;
                }
            }
        }
    }

    /**
     * Second level of validation: attach the anonymous type, the type alternatives and the
     * identity constraints defined by the children to the element declaration
     *
     * @param compiler the Schema compiler
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Reference particles have nothing to attach.
        if (elementDecl == null) {
            return;
        }
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        // A type child replaces any type reference set from @type; that conflict was already
        // reported in validate.
        for (NodeInfo child : children()) {
            if (child instanceof XSDSimpleType) {
                SimpleTypeDefinition type = ((XSDSimpleType) child).getSimpleTypeDefinition();
                TypeReference ref = new TypeReference(type.getFingerprint(), config, this);
                ref.setTarget(type);
                elementDecl.setTypeReference(ref);
                // Only an anonymous simple type records the declaration as its container here.
                type.setContainingDeclaration(elementDecl.getComponentName(), true);
                type.setContextComponent(elementDecl);
            } else if (child instanceof XSDComplexType) {
                UserComplexType type = ((XSDComplexType) child).getComplexType();
                TypeReference ref = new TypeReference(type.getFingerprint(), config, this);
                ref.setTarget(type);
                elementDecl.setTypeReference(ref);
            } else if (child instanceof XSDAlternative) {
                elementDecl.addTypeAlternative(((XSDAlternative) child).getTypeAlternative());
            } else if (child instanceof XSDIdentityConstraint) {
                elementDecl.addIdentityConstraint(((XSDIdentityConstraint) child).getConstraintReference());
            }
        }
    }

}
