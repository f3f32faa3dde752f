/*
 * Compiles one xs:simpleType element into a SimpleTypeDefinition across three phases.
 * prepareAttributes creates the definition, names it (allocating an anonymous name when there is
 * no name attribute) and sets its final prohibitions. validate checks the children and records
 * list, restriction or union as the derivation method. postValidate either links a redefinition to
 * a renamed copy of the old type or checks that an ordinary type is not its own base. The
 * enclosing XSDSchemaElement registers top-level named types, while anonymous ones are added to
 * the schema at once.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserSimpleType;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * xs:simpleType element in a schema document
 */

public class XSDSimpleType extends SchemaElement {

    private SimpleTypeDefinition simpleTypeDef = null;
    /**
     * Set in validate when an xs:restriction child is seen; postValidate requires it for a
     * redefinition.
     */
    boolean foundRestriction = false;

    /**
     * Fixed in prepareAttributes and true only for a direct child of xs:redefine.
     */
    private boolean isRedefinition;

    @Override
    protected void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        isRedefinition = getParent() instanceof XSDRedefine;

        AttributeMap atts = attributes();

        // A top-level type must have a name and may carry final; a local type accepts only id.
        if (isTopLevel()) {
            String[] allowed = {"final", "id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"id"};
            allowAttributes(atts, allowed);

        }

        String name = atts.getValue(NamespaceUri.NULL, "name");

        simpleTypeDef = new SimpleTypeDefinition((EnterpriseConfiguration) getConfiguration());
        simpleTypeDef.setLocator(this);
        simpleTypeDef.setSchemaDocumentURI(getParent().getSystemId());
        processId();

        if (name != null) {
            StructuredQName typeName = null;
            try {
                typeName = getComponentName(name, 1);
            } catch (SchemaException err) {
                // After the error, the placeholder invalid name is used so that the definition
                // still gets a fingerprint.
                error(err.getMessage());
                typeName = StandardNames.SQ_XS_INVALID_NAME;
            }
            int fp = getNamePool().allocateFingerprint(typeName.getNamespaceUri(), typeName.getLocalPart());
            simpleTypeDef.setTypeName(typeName, fp);
            // Redefinitions skip this check because they reuse the old type's name, and only
            // fingerprints above 1023 count as duplicates.
            if (!isRedefinition && schema.getSchemaType(simpleTypeDef.getTypeName()) != null) {
                if (fp > 1023) {
                    duplicate("type", typeName);
                }
            }
        } else {
            NodeName nn = allocateAnonymousTypeCode();
            simpleTypeDef.setTypeName(nn.getStructuredQName(), nn.getFingerprint());
            // Anonymous types are added to the schema here, because XSDSchemaElement.postValidate
            // registers only its own xs:simpleType children.
            schema.addType(simpleTypeDef);
        }

        String finalVal = atts.getValue(NamespaceUri.NULL, "final");
        if (finalVal == null) {
            // Without a final attribute, the document's finalDefault applies.
            simpleTypeDef.setFinalProhibitions(getXSDSchemaElement().getFinalDefault());
        } else {
            int f = parseFinalOrBlock("final", finalVal, 15);
            simpleTypeDef.setFinalProhibitions(f);
        }
    }

    public SimpleTypeDefinition getSimpleTypeDefinition() throws SchemaException {
        return simpleTypeDef;
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The tables below allow only one derivation child, so the loop sets the method at most
        // once for a sequence that passes.
        checkContentModel(stateTerms, stateTargets, false);

        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {
                case 602: // xs:list
                    simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_LIST);
                    break;
                case 616: // xs:restriction
                    foundRestriction = true;
                    simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);
                    break;
                case 624: // xs:union
                    simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_UNION);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * From state 0 an optional 578 child leads to state 2, and then one of 602, 624 or 616 leads
     * to state 1, which accepts nothing more and is the only final state. So 578 followed by 616
     * ends in state 1 and passes, while 578 alone ends in state 2 and fails.
     */
    private static final int[] state0terms = {602, 624, 616, 578};
    private static final int[] state0targets = {1, 1, 1, 2};
    private static final int[] state1terms = new int[0];
    private static final int[] state1targets = new int[0];
    private static final int[] state2terms = {602, 624, 616};
    private static final int[] state2targets = {1, 1, 1};
    private static final int[][] stateTerms = {state0terms, state1terms, state2terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets};

    @Override
    protected boolean isFinalState(int state) {
        return state == 1;
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (isRedefinition) {
            // A redefining xs:simpleType must be a restriction of the type with the same name
            // in the redefined schema document
            PreparedSchema externalSchema = ((XSDRedefine) getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();
            // If either schema is missing, the redefinition is left unchecked and nothing is
            // added.
            if (externalSchema == null) {
                return;
            }
            if (redefinedSchema == null) {
                return;
            }
            if (!foundRestriction) {
                error("A redefined simple type must be a restriction");
                return;
            }
            // The restriction must name the type being redefined, so its base fingerprint must
            // equal the type's own.
            if (simpleTypeDef.getBaseTypeFingerprint() != simpleTypeDef.getFingerprint()) {
                error("A redefined simple type must be based on the type with the same name");
                return;
            }
            SimpleType oldSType = externalSchema.getSimpleType(simpleTypeDef.getTypeName());
            if (oldSType == null) {
                error("Cannot redefine the simple type " + simpleTypeDef.getDescription() + " because it is not present in the redefined schema");
                return ;
            }
            if (!(oldSType instanceof UserSimpleType)) {
                error("Cannot redefine a built-in simple type (" + simpleTypeDef.getDescription() + ')');
                return ;
            }
            // A type found in a different document yields only a warning, and the redefinition
            // still goes ahead.
            if (!((XSDRedefine)getParent()).getExternalSchemaDocumentURI().equals(((UserSimpleType)oldSType).getSchemaDocumentURI())) {
                compiler.warning("The redefined simple type was found, but not in the schema document referenced by the schemaLocation attribute of the containing <xs:redefine> element. This is not allowed by the XSD specification. However, Saxon does not currently enforce this rule.",
                                                "SXSD1016", this);
            }
            // Each redefinition raises the level by one, so an old type at level 0 gives level 1.
            simpleTypeDef.setRedefinitionLevel(oldSType.getRedefinitionLevel() + 1);
            // Give the old type a new, unique name so that it can serve as the base type
            // of the redefining type
            UserSimpleType oldType = (UserSimpleType) oldSType;
            NamespaceUri uri = getXSDSchemaElement().getTargetNamespace();
            NamePool pool = getNamePool();
            String localName = simpleTypeDef.getName();
            String prefix = simpleTypeDef.getTypeName().getPrefix();
            // The hash code suffix gives the old type a new local name, such as T_12345 for T, in
            // the target namespace.
            String newLocalName = localName + "_" + simpleTypeDef.hashCode();
            int newFingerprint = pool.allocateFingerprint(uri, newLocalName);
            oldType.setTypeName(new StructuredQName(prefix, uri, newLocalName), newFingerprint);
            // The redefining type refers to the renamed old type as its base type
            TypeReference ref = new TypeReference(newFingerprint, simpleTypeDef.getConfiguration(), this);
            simpleTypeDef.setBaseTypeReference(ref);
            /* Add both the old and the new definition to the redefined schema. */
            redefinedSchema.addType(oldType);
            redefinedSchema.addType(simpleTypeDef);
        } else {
            int fp = simpleTypeDef.getFingerprint();
            // A fingerprint of -1 skips the check; otherwise a base equal to the type's own
            // fingerprint is a self-reference.
            if (fp != -1) {
                int base = simpleTypeDef.getBaseTypeFingerprint();
                if (fp == base) {
                    error("A simple type must not be based on itself");
                }
            }
            // A type nested in xs:list or xs:union takes the enclosing xs:simpleType's definition
            // as its context, and the cast requires that grandparent to be an XSDSimpleType.
            if (getParent() instanceof XSDList || getParent() instanceof XSDUnion) {
                simpleTypeDef.setContextComponent(((XSDSimpleType) getParent().getParent()).getSimpleTypeDefinition());
            }
        }
    }
}
