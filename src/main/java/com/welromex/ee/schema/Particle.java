package com.welromex.ee.schema;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashSet;

/**
 * A particle is defined as the combination of a Model Group Term and occurrence
 * information.
 */

public abstract class Particle extends SimpleComponentReference implements UserSchemaComponent {

    /**
     * Occurrence defaults to exactly once, 1..1.
     */
    private int maxOccurs = 1;
    private int minOccurs = 1;
    private boolean vulnerable = false;
    /**
     * UNBOUNDED is negative, so any "repeats" test must also check it explicitly, because -1 > 1
     * is false. Serializers treat any negative maxOccurs as unbounded.
     */
    public static final int UNBOUNDED = -1;

    /**
     * Get the maximum number of occurrences
     *
     * @return the max number of occurrences (UNBOUNDED means no limit)
     */
    public final int getMaxOccurs() {
        return maxOccurs;
    }

    /**
     * Get the minimum number of occurrences
     *
     * @return the min number of occurrences
     */

    public final int getMinOccurs() {
        return minOccurs;
    }

    /**
     * Set the maximum number of occurrences
     *
     * @param maxOccurs the max number of occurrences
     */

    public final void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    /**
     * Set the minimum number of occurrences
     *
     * @param minOccurs the minimum number of occurrences
     */

    public final void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    /**
     * Get the term (referenced element or model group) associated with this particle
     */

    public abstract Term getTerm() throws MissingComponentException;

    /**
     * Set whether or not a particle is vulnerable to non-deterministic matching
     * @param vulnerable     true if this particle is involved in a vulnerable choice,
     *                       that is, a choice in which there is another particle whose
     *                       initial terms overlap it.
     */

    public final void setVulnerable(boolean vulnerable) {
        // The flag is set from markVulnerableSubParticles implementations during determinism
        // checking, and is read back through isVulnerable.
        this.vulnerable = vulnerable;
    }

    /**
     * For use in determinism checking: identify the particles that are vulnerable to non-determinism.
     * There are two cases. First, when a model group appears in a repeating context (maxOccurs > 1,
     * or maxOccurs = unbounded) then every particle among its descendants is vulnerable to non-determinism.
     * So we recursively mark all descendant particles as vulnerable. Second, when a model group contains
     * choices, every member of the choice is vulnerable to non-determinism
     */

    public void markVulnerableSubParticles() throws MissingComponentException {}

    /**
     * Determine whether this particle is vulnerable to non-determinism
     * @return true if this particle is vulnerable
     */

    public final boolean isVulnerable() {
        return vulnerable;
    }

    /**
     * Compute the cardinality to be used when merging two particles
     *
     * @param minOccurs the minimum occurrence number in the input particle
     * @param maxOccurs the maximum occurrence number in the input particle
     * @return the cardinality of the particle in the form of a cardinality code
     */

    public static int computeParticleCardinality(int minOccurs, int maxOccurs) {
        // A repeating particle with minOccurs 1 or more, such as 2..5, gives one-or-more; with
        // minOccurs 0 it gives zero-or-more. With maxOccurs 1, any minimum other than 0 gives exactly
        // one. maxOccurs 0 returns 0.
        if (maxOccurs == UNBOUNDED || maxOccurs > 1) {
            if (minOccurs >= 1) {
                return 49152;       // one or more
            } else {
                return StaticProperty.ALLOWS_ZERO_OR_MORE;
            }
        } else if (maxOccurs == 1) {
            if (minOccurs == 0) {
                return StaticProperty.ALLOWS_ZERO_OR_ONE;
            } else {
                return StaticProperty.EXACTLY_ONE;
            }
        } else {
            return 0;
        }
    }

    /**
     * Test whether this particle contains an "any" wildcard. Note, this does not mean the same as saying
     * that the particle must consist of an "any" wildcard: the particle may be something like <xsd:choice><xs:element> ...
     * <xs:any/></xsd:choice>
     *
     * @return true if the particle contains an "any" wildcard
     */
    public abstract boolean containsElementWildcard() throws MissingComponentException;

    /**
     * Adds the names of permitted elements to result. The ignoreWildcards flag is passed through
     * unchanged by group references.
     */
    public abstract void gatherAllPermittedElements(
            Schema schema,
            IntHashSet result, boolean ignoreWildcards) throws SchemaException;

    /**
     * Get an indication of the number of occurrences of a given named element within this particle and its descendants.
     *
     * @param elementName the name of the element for which the inner cardinality is required
     * @param schema      the schema used for resolving references
     * @return the cardinality code
     */

    public abstract int getElementParticleCardinality(int elementName, Schema schema) throws MissingComponentException;

    /**
     * Determine whether the particle permits an empty sequence
     *
     * @return true if it does
     */


    public abstract boolean isEmptiable() throws MissingComponentException;

    /**
     * Gets the type of a given element if permitted by this particle
     *
     * @param elementName The element name
     * @param schema      The schema
     * @return The type, if the element is permitted by the particle; null if
     *         not
     */

    public abstract SchemaType getElementParticleType(int elementName, Schema schema)
            throws MissingComponentException;

    /**
     * Fix up the particle.
     *
     * @return true if the particle is valid
     */

    public abstract boolean fixup(SchemaCompiler compiler) throws SchemaException;

    /**
     * Validate the particle.
     *
     * @return true if the particle is valid
     */

    public abstract boolean validate(SchemaCompiler compiler) throws SchemaException;

    /**
     * Compile a particle.
     */

    public abstract void compile(SchemaCompiler compiler) throws SchemaException;

    /**
     * Determine whether this particle can be simplified by eliminating a surrounding model group container, because the container
     * is non-essential.
     * <p>A particle is pointless if the combination of maxOccurs and minOccurs on this particle and its contained model group
     * is the same as the combination of maxOccurs and minOccurs on the containing group. In these cases, we can eliminate the
     * container: for example if a sequence is repeated 1..1, or a choice is repeated 1..1, then
     * the sequence or choice itself is non-essential.</p>
     *
     * @param container The immediately enclosing group
     * @return true if this particle is pointless
     */

    public abstract boolean isPointless(ModelGroup container) throws MissingComponentException;

    public abstract void serializeParticle(SchemaModelSerializer serializer) throws XPathException, MissingComponentException;

    /**
     * Shared instances reused by every accessor call.
     */
    private static final StringValue SV_PARTICLE = new StringValue(Latin1.of("Particle"));
    private static final StringValue SV_UNBOUNDED = new StringValue(Latin1.of("unbounded"));

    @Override
    public FunctionItem getComponentAsFunction() {
        Particle thisParticle = this;
        // maxOccurs is returned as the string "unbounded" when negative, and otherwise as a
        // nonNegativeInteger. The "term" property resolves the term and so can raise
        // MissingComponentException.
        return accessorFunction(arg -> {
            Sequence val;
            switch (arg.head().getStringValue()) {
                case "class":
                    val = SV_PARTICLE;
                    break;
                case "implementation":
                    val = new ObjectValue<>(thisParticle);
                    break;
                case "min occurs":
                    val = new Int64Value(getMinOccurs(), BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                    break;
                case "max occurs":
                    if (getMaxOccurs() < 0) {
                        val = SV_UNBOUNDED;
                    } else {
                        val = new Int64Value(getMaxOccurs(), BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                    }
                    break;
                case "term":
                    val = ((SchemaComponent)getTerm()).getComponentAsFunction();
                    break;
                default:
                    val = EmptySequence.INSTANCE;

            }
            return val;
        });
    }

}
