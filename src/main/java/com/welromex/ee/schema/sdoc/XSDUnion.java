/*
 * Builds the member list of a union simple type from two sources: prepareAttributes marks the
 * containing simple type as a union and adds the types named in memberTypes, validate checks the
 * children, and postValidate then appends the types defined by the xs:simpleType children. The
 * typeDefinition set in prepareAttributes is shared by both later steps, so that method must run
 * first.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;

import java.util.StringTokenizer;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:union element in a schema document. It records the member types of the simple type being
 * defined: first those named in the memberTypes attribute, then those defined by xs:simpleType
 * children.
 */

public class XSDUnion extends SchemaElement {

    private SimpleTypeDefinition typeDefinition;
    /**
     * Set by any token in memberTypes, even one whose name fails to resolve; an attribute holding
     * only whitespace leaves it false.
     */
    private boolean foundMemberTypes = false;

    @Override
    protected void prepareAttributes() throws SchemaException {
        typeDefinition = getContainingSimpleType();
        typeDefinition.setDerivationMethodName("union");

        AttributeMap atts = attributes();
        String[] allowed = {"id", "memberTypes"};
        allowAttributes(atts, allowed);
        processId();

        String memberTypes = atts.getValue(NamespaceUri.NULL, "memberTypes");
        if (memberTypes != null) {
            EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
            // Runs of whitespace separate names, so "a:x  b:y" yields two members and no empty
            // tokens.
            StringTokenizer st = new StringTokenizer(memberTypes, " \t\n\r");
            while (st.hasMoreTokens()) {
                String member = st.nextToken();
                foundMemberTypes = true;
                try {
                    int fp = getFingerprint(member, 0);
                    checkPermittedType(fp, member, "a member type");
                    typeDefinition.addMemberTypeReference(new TypeReference(fp, config, this));
                } catch (SchemaException err) {
                    // A bad name is reported and the loop goes on with the remaining names.
                    error(err.getMessage());
                }
            }
        }
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundSimpleType = false;
        boolean foundAnnotation = false;
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            if (fp == 578) { // xs:annotation
                // At most one annotation is allowed, and it must come before any xs:simpleType
                // child.
                if (foundAnnotation) {
                    duplicateElement("annotation");
                } else if (foundSimpleType) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if (fp == 621) { // xs:simpleType
                foundSimpleType = true;
            } else {
                illegalElement(child);
            }
        }
        if (!foundMemberTypes && !foundSimpleType) {
            error("A <union> element must have a non-empty @memberTypes attribute or at least one <simpleType> child");
        }
    }

    /**
     * Add the member types defined by the xs:simpleType children, after those named in the
     * memberTypes attribute
     *
     * @param compiler the schema compiler
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // The inline members go after the named ones: memberTypes="a b" with one xs:simpleType
        // child gives the order a, b, child.
        for (NodeInfo child : children()) {
            if (child instanceof XSDSimpleType) {
                SimpleTypeDefinition member = ((XSDSimpleType) child).getSimpleTypeDefinition();
                TypeReference ref = new TypeReference(member.getFingerprint(), (EnterpriseConfiguration) getConfiguration(), child);
                // The reference is bound directly to the definition already built from the child.
                ref.setTarget(member);
                typeDefinition.addMemberTypeReference(ref);
            }
        }
    }
}
