package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.z.IntHashSet;

/**
 * A particle whose term is an xs:any wildcard.
 */
public class ElementWildcard extends Particle {


    /**
     * The wildcard
     */

    private Wildcard wildcard;


    public ElementWildcard(EnterpriseConfiguration config) {
        wildcard = new Wildcard(config);
        setConfiguration(config);
    }

    public ElementWildcard copy() {
        ElementWildcard e = new ElementWildcard(getConfiguration());
        // The copy shares the same Wildcard instance; only the occurrence limits are separate.
        e.wildcard = wildcard;
        e.setMinOccurs(getMinOccurs());
        e.setMaxOccurs(getMaxOccurs());
        return e;
    }

    /**
     * Create an element wildcard from a given wildcard
     */

    public ElementWildcard(Wildcard wc) {
        wildcard = wc;
        setConfiguration(wc.getConfiguration());
    }

    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    /**
     * Get the wildcard
     *
     * @return the wildcard
     */

    public Wildcard getWildcard() {
        return wildcard;
    }

    @Override
    public boolean isEmptiable() {
        return getMinOccurs() == 0;
    }


    /**
     * Determine whether this particle is pointless and can be ignored. An element wildcard never is.
     *
     * @param container the group containing this particle
     * @return true if the particle must be ignored
     */

    public boolean isPointless(ModelGroup container) {
        return false;
    }

    /**
     * Get the term of the particle. This is the associated element declaration, named model
     * group definition, or wildcard
     *
     * @return the Term corresponding to the particle content.
     */

    public Term getTerm() {
        return wildcard;
    }


    /**
     * Fixup this particle. A wildcard refers to no named components, so it is simply marked as validated.
     * @param compiler the schema compiler
     */

    public boolean fixup(SchemaCompiler compiler) {
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }


    /**
     * Compile the component so it is ready to use.
     *
     */

    public void compile(SchemaCompiler compiler) {
        // no-op
    }

    /**
     * Determine, for a given element name, whether this particle accepts any elements
     * with that name, and if so, what the type of those elements is.
     */

    public SchemaType getElementParticleType(int elementName, Schema schema) {
        // skip: any type; strict: the declared type, if any; lax: the declared type, or any type
        if (wildcard.matches(elementName, true, schema, null)) {
            // Any processContents value other than "skip" or "strict" is handled as lax.
            if (wildcard.getProcessContents().equals("skip")) {
                return AnyType.INSTANCE;
            } else if (wildcard.getProcessContents().equals("strict")) {
                ElementDecl decl = (ElementDecl) schema.getElementDecl(elementName);
                // With strict processing, an element that has no global declaration has no type,
                // so null is returned.
                if (decl == null) {
                    return null;
                } else {
                    try {
                        return decl.getType();
                    } catch (MissingComponentException e) {
                        throw new IllegalStateException(e.getMessage());
                    }
                }
            } else {
                ElementDecl decl = (ElementDecl) schema.getElementDecl(elementName);
                if (decl == null) {
                    // With lax processing, an element that has no declaration is given xs:anyType.
                    return AnyType.INSTANCE;
                } else {
                    try {
                        return decl.getType();
                    } catch (MissingComponentException e) {
                        throw new IllegalStateException(e.getMessage());
                    }
                }
            }
        }
        // Null means the wildcard does not match this name.
        return null;
    }

    /**
     * Determine, for a given element name, whether this particle accepts any elements
     * with that name, and if so, what the cardinality is.
     *
     * @return a bit-significant integer containing the cardinality
     */

    public int getElementParticleCardinality(int elementName, Schema schema) {
        if (wildcard.matches(elementName, true, schema, null)) {
            return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        }
        return StaticProperty.ALLOWS_ZERO;
    }

    /**
     * Test whether this Particle contains a reachable wildcard
     *
     * @return true if the Particle contains an xs:any
     */

    public boolean containsElementWildcard() {
        return true;
    }

    /**
     * Gather the element fingerprints of all the elements that match this particle. Unless wildcards
     * are ignored, -1 is added to indicate that the wildcard is present.
     *
     * @param schema          the schema
     * @param result          the set to which the fingerprints of permitted elements are added
     * @param ignoreWildcards true if wildcards are to be ignored
     */

    public void gatherAllPermittedElements(Schema schema, IntHashSet result, boolean ignoreWildcards) throws
        SchemaException {
        if (!ignoreWildcards) {
            // -1 is a marker meaning that any element may match; callers must not treat it as a
            // fingerprint.
            result.add(-1);
        }
    }

    /**
     * Validate the structure of the particle by validating its wildcard.
     *
     * @throws net.sf.saxon.type.SchemaException if the particle is invalid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return wildcard.validate(compiler);
    }



    /**
     * Output the particle as part of a schema document to  an XML writer.
     */

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(wildcard, false);
        serializer.startElement("elementWildcard");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // A negative maxOccurs means unbounded.
        serializer.emitAttribute("maxOccurs", (getMaxOccurs() < 0 ? "unbounded" : ""+getMaxOccurs()));
        serializer.emitAttribute("ref", id);
        serializer.endElement();

    }

    public FunctionItem getTermComponentAsFunction() {
        return wildcard.getComponentAsFunction();
    }

}
