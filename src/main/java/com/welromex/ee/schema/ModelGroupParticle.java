package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.List;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.z.IntHashSet;

/**
 * A particle is either associated with a term (element, wildcard, or 'all'
 * group), or it is a reference to a named model group (that is, a group that
 * appears as a child of schema element).
 */
public class ModelGroupParticle extends Particle {

    /**
     * Create a model group particle
     *
     * @param config Configuration
     * @param locator source location
     */
    public ModelGroupParticle(EnterpriseConfiguration config, SourceLocator locator) {
        // Location is set before configuration; both are only stored here, and the target stays
        // null until tryToResolve runs.
        setLocator(locator);
        setConfiguration(config);
    }

    /**
     * Test whether this reference has been resolved. If not, a lookup for the component
     * should throw a MissingComponentException.
     */

    @Override
    public boolean isResolved() {
        // Resolved means only that target is set. With dangling references allowed, tryToResolve
        // may set a placeholder empty definition, so a resolved particle need not name a group
        // that exists in the schema.
        return target != null;
    }

    /**
     * Get the model group to which this particle refers
     *
     * @return the model group, unless it has not been resolved
     * @throws MissingComponentException if the reference has not been resolved
     */

    public ModelGroup getGroup() throws MissingComponentException {
        // Unresolved references throw MissingComponentException from getTarget rather than
        // returning null.
        return (ModelGroup)getTarget();
    }

    /**
     * Get the symbol space used to identify this component
     */

    public int getSymbolSpace() {
        return SymbolSpace.GROUP;
    }

    /**
     * The minOccurs test comes first, so a particle with minOccurs 0 is emptiable without
     * consulting the group, and does not throw even if the reference is unresolved.
     */
    public boolean isEmptiable() throws MissingComponentException {
        return getMinOccurs() == 0 || getGroup().isEmptiable();
    }

    /**
     * Validate the contents of the model group reference.
     *
     * @return true if the particle is valid.
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // An invalid reference is marked INVALID. An unresolved target found during the cycle
        // check is marked INCOMPLETE instead. A circular definition raises SchemaException, which
        // is not caught here and propagates to the caller.
        SchemaComponent decl = PreparedSchema.validateReference(this, compiler, false);
        if (decl == null) {
            setFixupStatus(SchemaValidationStatus.INVALID);
            return false;
        }
        try {
            // this call will fail if this is a recursive group reference
            lookForCycles(new Stack<>(), compiler);
        } catch (MissingComponentException e) {
            setFixupStatus(SchemaValidationStatus.INCOMPLETE);
            return false;
        }
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }

    /**
     * Check for cycles in a model group definition
     *
     * @param references the objects already visited
     * @param compiler the schema compiler
     */

    public void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        // A cycle is detected when this particle is already on the stack of components being
        // visited.
        if (references.contains(this)) { // Groups referencing themselves
            String err = "The definition of group " +
                    Err.wrap(getTargetComponentName().getDisplayName()) +
                    " is circular";
            throw new SchemaException(err);
        } else {
            // Non-fatal resolution lets a dangling reference be replaced by an empty group, so the
            // walk can continue. Without that allowance it throws SchemaException.
            tryToResolve(compiler, false);
            if (isResolved()) {
                getGroup().lookForCycles(references, compiler);
            }
        }

    }

    public SchemaComponent getTarget() throws MissingComponentException {
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    /**
     * The lookup runs only while target is null, so repeated calls keep the first result,
     * including a placeholder. The placeholder is an empty ModelGroupDefinition carrying the
     * requested name and this particle's location, and warning SXSD1006 is issued for it.
     */
    public void tryToResolve(SchemaCompiler compiler, boolean fatal) throws SchemaException {

        if (target == null) {
            target = compiler.getPreparedSchema().getGroup(getTargetComponentName());
        }

        if (target == null) {
            String name = getTargetComponentName().getEQName();
            if (compiler.isAllowDanglingReferences() && !fatal) {
                compiler.warning("Unknown model group " + name + " (substituting empty group)", "SXSD1006", this);
                ModelGroupDefinition decl = new ModelGroupDefinition(getConfiguration(), this);
                decl.setModelGroupName(getTargetComponentName());
                target = decl;
            } else {
                throw new SchemaException("Unknown model group " + name, this);
            }
        }
    }


    /**
     * Test whether a particle is pointless (specifically, whether the singular group contained
     * in the particle is pointless)
     *
     * @param container The immediately enclosing group
     * @return true if this particle is pointless
     */
    public boolean isPointless(ModelGroup container) throws MissingComponentException {
        // Only a 1..1 occurrence can be pointless. getTarget throws if the reference is
        // unresolved.
        return getMinOccurs() == 1 && getMaxOccurs() == 1 &&
                ((ModelGroup)getTarget()).isPointless(container);
    }

    public SchemaType getElementParticleType(int elementName, Schema schema) throws MissingComponentException {
        return getGroup().getElementParticleType(elementName, schema);
    }

    /**
     * The group's inner cardinality is scaled by this particle's occurrence. For example, an
     * element occurring exactly once in the group, under a particle of 0..unbounded, gives zero or
     * more.
     */
    public int getElementParticleCardinality(int elementName, Schema schema) throws MissingComponentException {
        int card = getGroup().getElementParticleCardinality(elementName, schema);
        return Cardinality.multiply(card, computeParticleCardinality(getMinOccurs(), getMaxOccurs()));
    }

    public boolean containsElementWildcard() throws MissingComponentException {
        return getGroup().containsElementWildcard();
    }

    public void gatherAllPermittedElements(Schema schema, IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        getGroup().gatherAllPermittedElements(schema, result, ignoreWildcards);
    }

    /**
     * Mark non-deterministic elements
     */

    public void markVulnerableSubParticles() throws MissingComponentException {
        // UNBOUNDED is -1, which fails the "> 1" test, so it is checked separately.
        getGroup().markVulnerableSubParticles(getMaxOccurs() > 1 || getMaxOccurs() == UNBOUNDED);
    }

    /**
     * Validate the particle
     *
     * @return true if the particle is valid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // A re-entrant call while the status is VALIDATING returns false rather than validating
        // again.
        switch (getValidationStatus()) {
            case VALIDATED:
                return true;
            case INVALID:
                return false;
            case VALIDATING:
                return false;
            default:
        }
        ModelGroup decl = (ModelGroup)PreparedSchema.validateReference(this, compiler, false);
        if (isResolved()) {
            boolean result = decl.validate(compiler);
            // A repeating reference is rejected when the referenced group's first particle is a
            // group reference whose term is an xs:all group.
            if (result && (getMaxOccurs() == UNBOUNDED || getMaxOccurs() > 1)) {
                List<Particle> particles = decl.getParticles();
                if (!particles.isEmpty()) {
                    Particle first = particles.get(0);
                    if (first instanceof ModelGroupParticle && first.getTerm() instanceof AllModelGroup) {
                        compiler.error("A group defined using <xs:all> cannot occur more than once", this);
                        result = false;
                    }
                }
            }
            // Descendants are marked vulnerable whenever the reference repeats, even if validation
            // has just failed.
            if (getMaxOccurs() > 1 || getMaxOccurs() == UNBOUNDED) {
                decl.markVulnerableSubParticles(true);
            }
            return result;
        } else {
            // An unresolved target makes the particle INVALID.
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }
    }


    /**
     * Compile the particle, by compiling the referenced model group
     *
     * @param compiler the schema compilation
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        ((ModelGroup)getTarget()).compile(compiler);
    }

    /**
     * Get the term (referenced element or model group, or wildcard) associated with this particle
     */

    public Term getTerm() throws MissingComponentException {
        return getGroup();
    }

    /**
     * Elaborate the particle, by elaborating the referenced model group
     *
     * @param compiler the schema compiler
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        getGroup().elaborate(compiler);
    }

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("modelGroupParticle");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // Any negative maxOccurs, which includes UNBOUNDED, is written as "unbounded".
        serializer.emitAttribute("maxOccurs", getMaxOccurs() < 0 ? "unbounded" : "" + getMaxOccurs());
        // Named definitions are written as a reference to their serializer id; any other group is
        // serialized inline.
        if (getGroup() instanceof ModelGroupDefinition) {
            serializer.emitAttribute("ref", serializer.getId(getGroup(), false));
        } else {
            getGroup().serialize(serializer);
        }
        serializer.endElement();
    }
}
