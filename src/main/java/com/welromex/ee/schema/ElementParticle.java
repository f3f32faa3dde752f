package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Collection;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.z.IntHashSet;

/**
 * A particle that refers to a named element declaration; it also matches members of that element's
 * substitution group.
 */
public class ElementParticle extends Particle {


    public ElementParticle(EnterpriseConfiguration config, SourceLocator locator) {
        // By default the particle occurs exactly once.
        setMinOccurs(1);
        setMaxOccurs(1);
        setLocator(locator);
        setConfiguration(config);
        symbolSpace = SymbolSpace.ELEMENT;
    }

    public ElementParticle copy() {
        // The copy has no locator but refers to the same target declaration, not a copy of it.
        ElementParticle p = new ElementParticle(getConfiguration(), null);
        p.setTargetComponentName(getTargetComponentName());
        p.setReference((ElementDecl) target);
        p.setMinOccurs(getMinOccurs());
        p.setMaxOccurs(getMaxOccurs());
        return p;
    }

    public String getDisplayName() {
        return getTargetComponentName().getDisplayName();
    }

    public NamespaceUri getNamespaceURI() {
        return getTargetComponentName().getNamespaceUri();
    }

    public String getName() {
        return getTargetComponentName().getLocalPart();
    }

    public ElementDecl getDeclaration() throws MissingComponentException {
        return (ElementDecl) getTarget();
    }

    public void setReference(ElementDecl declaration) {
        setTargetComponentName(declaration.getComponentName());
        setTarget(declaration);
    }

    @Override
    public boolean isEmptiable() {
        // Only minOccurs decides this: an element particle with minOccurs="0" can match nothing.
        return getMinOccurs() == 0;
    }


    /**
     * Determine whether this particle is pointless and can be ignored. An element particle never is.
     * @return true if the particle must be ignored
     */

    public boolean isPointless(ModelGroup container) {
        return false;
    }

    public void lookForCycles(final Stack<SchemaComponent> references, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        // This only checks that the reference resolves, and throws if it does not.
        tryToResolve(compiler, false);
        if (!isResolved()) {
            throw new MissingComponentExceptionImpl(this);
        }
    }


    /**
     * Fixup this particle and all contained structures. If the particle refers to a named element,
     * then this method must recursively fixup that element (and so on).
     *
     * @throws SchemaException if any part of the group is invalid
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        if (getFixupStatus() == SchemaValidationStatus.INVALID) {
            return false;
        }
        if (getFixupStatus() == SchemaValidationStatus.UNVALIDATED) {
            // The status is set to VALIDATING first, so a recursive fixup that reaches this
            // particle again skips this branch and does not loop.
            setFixupStatus(SchemaValidationStatus.VALIDATING);
            ElementDecl decl = (ElementDecl)PreparedSchema.validateReference(this, compiler, false);
            // If the reference cannot be resolved, the particle is marked INVALID and the fixup
            // fails.
            if (decl == null) {
                setFixupStatus(SchemaValidationStatus.INVALID);
                return false;
            }
            result = decl.fixup(compiler);
        }
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return result;
    }


    /**
     * Validate the structure of the particle. This is done lazily, to avoid the need to
     * create a pre-defined symbol table of all elements etc: if the particle contains a
     * reference to an undefined element, the reference is dynamically resolved, and this
     * method is called during the validation process when it first occurs.
     *
     * @throws SchemaException if the particle is invalid
     * @param compiler the schema compiler
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        switch (getValidationStatus()) {
            case VALIDATED:
                return true;
            case INVALID:
            case INCOMPLETE:
                return false;
            // A particle that is already being validated is reached again through a recursive
            // content model; treating it as valid ends the recursion.
            case VALIDATING:
                return true;
            default:
                if (!isResolved()) {
                    tryToResolve(compiler, false);
                    if (!isResolved()) {
                        // Not being able to resolve the reference is recorded as INCOMPLETE, not
                        // INVALID.
                        setValidationStatus(SchemaValidationStatus.INCOMPLETE);
                        return false;
                    }
                }
                // VALIDATING must be set before the declaration is validated, so that cyclic
                // references reach the case above.
                setValidationStatus(SchemaValidationStatus.VALIDATING);
                boolean result = getDeclaration().validate(compiler);
                setValidationStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
                return result;
        }
    }

    /**
     * Compile the component so it is ready to use.
     *
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        // Particles that have not been validated successfully are not compiled.
        if (getValidationStatus() != SchemaValidationStatus.VALIDATED) {
            return;
        }
        SchemaType type = getDeclaration().getType();
        // Only complex types need compiling here; simple types are left alone.
        if (type instanceof UserComplexType) {
            compiler.getPreparedSchema().compileComplexType(compiler, (UserComplexType)type);
        }
    }

    @Override
    public Term getTerm() throws MissingComponentException {
        return getDeclaration();
    }


    /**
     * Determine, for a given element name, whether this particle accepts any elements
     * with that name, and if so, what the type of those elements is.
     */

    public SchemaType getElementParticleType(int elementFingerprint, Schema schema) {
        try {
            ElementDecl decl = (ElementDecl) getTarget();
            // A direct match on the target fingerprint takes priority over substitution-group
            // members.
            if (elementFingerprint == getTargetFingerprint()) {
                return decl.getType();
            } else {
                // the ElementParticle may indicate a declaration of this element where the target
                // is a substitutable element.
                Collection<ElementDecl> subsGroup = ((PreparedSchema)schema).getSubstitutionGroupMembers(decl);
                for (ElementDecl mem : subsGroup) {
                    if (mem.getFingerprint() == elementFingerprint) {
                        return mem.getType();
                    }
                }
            }
        } catch (MissingComponentException e) {
            // An unresolved target is an error at this stage, so it is reported as an unchecked
            // exception.
            throw new IllegalStateException(e.getMessage());
        }

        // Null means this particle does not accept an element with that name.
        return null;
    }


    /**
     * Determine, for a given element name, whether this particle accepts any elements
     * with that name, and if so, what the cardinality is.
     * @return a bit-significant integer containing the cardinality
     */

    public int getElementParticleCardinality(int elementName, Schema schema) throws MissingComponentException {
        if (elementName == getTargetFingerprint()) {
            return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        } else {
            // the ElementParticle may indicate a declaration of this element where the target
            // is a substitutable element.
            ElementDecl decl = (ElementDecl) getTarget();
            Collection<ElementDecl> subsGroup = ((PreparedSchema)schema).getSubstitutionGroupMembers(decl);
            for (ElementDecl mem : subsGroup) {
                if (mem.getFingerprint() == elementName) {
                    // A member of the substitution group has the same occurrence limits as the
                    // head element's particle.
                    return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
                }
            }
            // ALLOWS_ZERO means an element with this name cannot appear through this particle.
            return StaticProperty.ALLOWS_ZERO;
        }
    }

    /**
     * Test whether this Particle contains a reachable wildcard
     *
     * @return true if the Particle contains an xs:any
     */

    public boolean containsElementWildcard() {
        return false;
    }

    /**
     * Gather the element fingerprints of all the elements that match this particle: the
     * referenced element and the members of its substitution group.
     *
     * @param schema          the schema containing the substitution groups
     * @param result          the set to which the fingerprints of permitted elements are added
     * @param ignoreWildcards true if wildcards are to be ignored
     */
    public void gatherAllPermittedElements(Schema schema, IntHashSet result, boolean ignoreWildcards) throws MissingComponentException {
        ElementDecl decl = (ElementDecl) getTarget();
        // The target element itself is always included, as well as every member of its
        // substitution group.
        result.add(decl.getFingerprint());
        Collection<ElementDecl> subsGroup = ((PreparedSchema)schema).getSubstitutionGroupMembers(decl);
        for (ElementDecl mem : subsGroup) {
            result.add(mem.getFingerprint());
        }
    }

    public String toString() {
        return "ElementParticle " + getName();
    }

    /**
     * Output the particle as part of a schema document to  an XML writer.
     * @throws XPathException
     */

    public void serializeParticle(SchemaModelSerializer serializer)
        throws XPathException, MissingComponentException {
        serializer.startElement("elementParticle");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // A negative maxOccurs means unbounded.
        serializer.emitAttribute("maxOccurs", (getMaxOccurs() < 0 ? "unbounded" : ""+getMaxOccurs()));
        serializer.emitAttribute("ref", serializer.getId(getTarget(), false));
        serializer.endElement();

    }

}
