/*
 * Represents an xs:all compositor in a compiled schema, and checks and prepares it for validation.
 * Particles arrive through addParticle, which keeps wildcards apart from the other particles.
 * checkElements and validate enforce the xs:all constraints, and validate ends by calling
 * elaborate, which fills the slot arrays and fingerprint maps. Every simplified particle gets one
 * slot: wildcards take the first slots in order and element particles follow, and the minima,
 * maxima, name array and counter map all share this numbering. allSubsumes drives the restriction
 * check through subsumesParticle, subsumesAllOrSequence and flattenParticleList, which read that
 * slot state, so elaborate must have run before this group is used as a restriction base.
 */
package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntArrayMap;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

public class AllModelGroup extends ModelGroup {
    /*@Nullable*/
    private int[] minima, maxima;
    /**
     * Names of element particles indexed by slot, using the same numbering as the minima and
     * maxima arrays declared above. Wildcard slots stay null because elaborate writes only element
     * slots, and all three arrays are null until elaborate runs.
     */
    private StructuredQName[] elementNames; // Maintained in tandem with minima and maxima
    /**
     * Counts every particle passed to addParticle that is not a wildcard, so a group reference is
     * counted here too.
     */
    private int numberOfElementParticles = 0;
    /**
     * Maps an element fingerprint to its slot, including the fingerprints of substitution group
     * members, which share the slot of their head. A lookup that misses returns the map's default
     * value, and subsumesAllOrSequence tests for that value.
     */
    private IntToIntMap counterMap;
    /**
     * Holds the same fingerprints as counterMap but maps each to its own declaration, so a
     * substitution group member resolves to its own declaration rather than its head's.
     */
    private IntHashMap<ElementDecl> declarationMap;
    /**
     * Wildcards in the order they were added, and their positions are their slot numbers. The list
     * stays null when there are none, and getWildcards hides this from callers.
     */
    private List<ElementWildcard> wildcards;

    /**
     * Create an AllModelGroup
     */

    public AllModelGroup() {
    }

    /**
     * Add a particle to the model group
     *
     * @param particle the particle: must not be null
     */

    @Override
    public void addParticle(/*@NotNull*/ Particle particle) {
        // The superclass records the particle first; the split below only keeps the wildcard list
        // and element count that slot numbering needs.
        super.addParticle(particle);
        if (particle instanceof ElementWildcard) {
            if (wildcards == null) {
                wildcards = new ArrayList<ElementWildcard>(4);
            }
            wildcards.add((ElementWildcard) particle);
        } else {
            numberOfElementParticles++;
        }
    }

    public int getNumberOfElementParticles() {
        return numberOfElementParticles;
    }

    /**
     * Determine whether the model group contains xs:all
     *
     * @param simplified true if a simplified content model is needed
     * @return true if this complex type contains xs:all
     */
    @Override
    public boolean containsAll(boolean simplified) {
        // An xs:all group answers true whatever the simplified flag is.
        return true;
    }

    /**
     * Determine whether the model group is emptiable, that is, whether it allows a content with no child elements
     *
     * @return true if every particle in the content model is emptiable
     * @throws MissingComponentException if the model group refers to a component (for example an element
     *                                   declaration) that is missing
     */

    @Override
    public boolean isEmptiable() throws MissingComponentException {
        // One non-emptiable particle is enough to return false; a group with no particles returns
        // true.
        for (Particle aContentModel : contentModel) {
            if (!aContentModel.isEmptiable()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Determine whether this is a pointless model group
     *
     * @param container the containing model group, or null if this group is at the top level of the complex type
     *                  definition
     * @return true if this model group is pointless
     */

    @Override
    public boolean isPointless(ModelGroup container) {
        // Always false for xs:all, whatever the container is.
        return false;
    }

    /**
     * Perform validation checking related to element declarations. May be overridden in subclasses
     *
     * @param map      map of the element declarations in scope. If this map is not empty, the xs:all
     *                 group appears within another compositor, which is reported as an error
     * @param compiler The schema compiler
     * @return true if this set of element declarations is consistent
     */

    @Override
    protected boolean checkElements(IntHashMap<ElementDecl> map, SchemaCompiler compiler)
            throws SchemaException, MissingComponentException {
        PreparedSchema schema = compiler.getPreparedSchema();
        // A non-empty map means an enclosing compositor has already collected declarations, so
        // this group is nested; that is reported and checking stops.
        if (map.size() > 0) {
            compiler.error("<xs:all> cannot appear within the content model of another compositor", this);
            return false;
        }

        // The simplified model has group references expanded, so elements from referenced xs:all
        // groups are checked together with direct ones. Example: element a declared both directly
        // and inside a referenced group gives a duplicate fingerprint and fails.
        for (Particle p : getSimplifiedContentModel()) {
            if (p instanceof ElementParticle) {
                ElementParticle ep = (ElementParticle) p;
                // Keyed by the fingerprint of the target declaration, so two particles with the
                // same expanded name collide whatever their types are.
                int key = ((ElementDecl) ep.getTarget()).getFingerprint();
                ElementDecl prev = map.get(key);
                if (prev == null) {
                    map.put(key, ep.getDeclaration());
                } else {
                    String err = "Two elements with the same name " + Err.wrap(ep.getName(), Err.ELEMENT) +
                            " appear in the content model of <xs:all>. This violates the Unique Particle Attribution constraint.";
                    compiler.error(err, this);
                    return false;
                }
            }
        }

        // Second pass: each substitution group member of every global declaration collected is
        // recorded against its head. put returns the head already stored for that member, so a
        // non-null result means two different particles of the group could match the member.
        IntHashMap<ElementDecl> implicitMembers = new IntHashMap<ElementDecl>(20);
        Iterator<ElementDecl> iterM = map.valueIterator();
        while (iterM.hasNext()) {
            ElementDecl e = iterM.next();
            if (e.isGlobal()) {
                for (ElementDecl member : schema.getSubstitutionGroupMembers(e)) {
                    ElementDecl existing =
                            implicitMembers.put(member.getFingerprint(), e);
                    if (existing != null) {
                        String err = "An element " +
                                Err.wrap(member.getDisplayName(), Err.ELEMENT) +
                                " appears implicitly in the expansion of more than one particle of the xs:all group, because it is a member of the substitution groups of both element " +
                                Err.wrap(existing.getDisplayName(), Err.ELEMENT) +
                                " and element " + Err.wrap(e.getDisplayName(), Err.ELEMENT) + ". This violates the Unique Particle Attribution constraint.";
                        compiler.error(err, this);
                        setValidationStatus(SchemaValidationStatus.INVALID);
                        return false;
                    }
                }
            }
        }

        // Each pair of wildcards (j < i) is compared once; any overlap means some element could be
        // attributed to either wildcard.
        if (wildcards != null) {
            for (int i = 0; i < wildcards.size(); i++) {
                for (int j = 0; j < i; j++) {
                    if (wildcards.get(j).getWildcard().overlaps(wildcards.get(i).getWildcard())) {
                        String err = "The <xs:all> content model contains two <xs:any> wildcards that overlap " +
                                "each other (there are elements that could match either wildcard). " +
                                "This violates the Unique Particle Attribution Constraint.";
                        compiler.error(err, this);
                        setValidationStatus(SchemaValidationStatus.INVALID);
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Get the name of the compositor: one of "sequence", "choice", or "all"
     */

    @Override
    public String getCompositorName() {
        return "all";
    }

    /**
     * Get the simplified content model for this group. The particles of any model groups
     * in the simplified content model of the superclass are expanded in place.
     *
     * @return a list of particles
     * @throws net.sf.saxon.type.MissingComponentException if the model group refers to a component (for example an element
     *                                   declaration) that is missing
     */
    @Override
    public List<Particle> getSimplifiedContentModel() throws MissingComponentException {
        // The result is cached in the inherited field, so it is built on first use and later calls
        // return the same list.
        if (simplifiedContentModel == null) {
            List<Particle> s1 = super.getSimplifiedContentModel();
            List<Particle> s2 = new ArrayList<Particle>();
            for (Particle p : s1) {
                // A group particle is replaced by the particles of its target's own simplified
                // model, which recurses through nested groups. The group particle's own minOccurs
                // and maxOccurs are not applied to the copied particles.
                if (p instanceof ModelGroupParticle) {
                    ModelGroup mg = (ModelGroup) p.getTarget();
                    for (Particle q : mg.getSimplifiedContentModel()) {
                        s2.add(q);
                    }
                } else {
                    s2.add(p);
                }
            }
            simplifiedContentModel = s2;
        }
        return simplifiedContentModel;
    }

    /**
     * Validate this model group
     *
     * @param compiler the schema compiler
     * @return true if valid
     * @throws SchemaException if validation fails
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Superclass validation runs first. If it fails, nothing below runs and elaborate is not
        // called, so the slot arrays stay null.
        if (!super.validate(compiler)) {
            return false;
        }
        // getParticles gives the direct particles, so group references are still visible here as
        // ModelGroupParticle objects, unlike in the simplified model.
        for (Particle structure : getParticles()) {
            if (structure instanceof ModelGroupParticle) {
                ModelGroupParticle ref = (ModelGroupParticle) structure;
                // Unresolved references are passed over here without an error.
                if (ref.isResolved()) {
                    boolean ok = false;
                    // A reference is accepted only when it occurs exactly once and its group
                    // definition holds exactly one particle, which must itself be an xs:all group
                    // occurring exactly once. Example: a reference to a group whose only content
                    // is an xs:sequence fails.
                    if (ref.getMinOccurs() == 1 &&
                            ref.getMaxOccurs() == 1) {
                        ModelGroupDefinition def = (ModelGroupDefinition) ref.getGroup();
                        List<Particle> groupContents = def.getParticles();
                        if (groupContents.size() == 1 &&
                                groupContents.get(0) instanceof ModelGroupParticle) {
                            ModelGroupParticle mgp = (ModelGroupParticle) groupContents.get(0);
                            if (mgp.getMinOccurs() == 1 &&
                                    mgp.getMaxOccurs() == 1 &&
                                    mgp.getTarget() instanceof AllModelGroup) {
                                ok = true;
                            }
                        }
                    }
                    if (!ok) {
                        String err = "Group " +
                                ref.getTargetComponentName().getDisplayName() +
                                " is referenced in an xs:all group, so it must itself contain an xs:all group with minOccurs = maxOccurs = 1";
                        compiler.error(err, ref);
                        setValidationStatus(SchemaValidationStatus.INVALID);
                        return false;
                    }
                }
            } else {
                // Particles other than group references are validated one by one.
                structure.validate(compiler);
            }
        }
        // Reached only after every direct particle has been checked; elaborate fills the slot
        // state that the accessors and the restriction check read.
        elaborate(compiler);
        return true;
    }

    /**
     * Additional validation/elaboration stages to be performed on the simplified representation
     * of the model group. For an AllModelGroup, the implementation loads the minima and maxima
     * of the contained particles (wildcards first, then element particles), and builds the maps
     * from element fingerprints to particle numbers and to element declarations
     */
    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        PreparedSchema schema = compiler.getPreparedSchema();
        List<Particle> particles = getSimplifiedContentModel();
        int len = particles.size();
        // The arrays are sized by the simplified particle count, so each wildcard or element
        // particle has exactly one slot.
        minima = new int[len];
        maxima = new int[len];
        elementNames = new StructuredQName[len];
        // Groups with fewer than 8 particles use an array-backed map and larger ones a hash map,
        // each created with a capacity one more than the particle count.
        if (particles.size() < 8) {
            counterMap = new IntToIntArrayMap(particles.size() + 1);
        } else {
            counterMap = new IntToIntHashMap(particles.size() + 1);
        }
        declarationMap = new IntHashMap<ElementDecl>(particles.size() + 1);
        // Wildcards fill slots from 0 upwards in document order, and element slots start after the
        // number of wildcards recorded by addParticle. Example: particles [a, any, b] give any
        // slot 0, a slot 1 and b slot 2.
        int wildcardIndex = 0;
        int elementIndex = (wildcards == null ? 0 : wildcards.size());
        for (Particle particle : particles) {
            if (particle instanceof ElementParticle) {
                minima[elementIndex] = particle.getMinOccurs();
                maxima[elementIndex] = particle.getMaxOccurs();
                ElementDecl decl = ((ElementParticle) particle).getDeclaration();
                int key = decl.getFingerprint();
                // The name comes from the particle's target, while the fingerprint comes from its
                // resolved declaration.
                elementNames[elementIndex] = particle.getTargetComponentName();
                counterMap.put(key, elementIndex);
                declarationMap.put(key, decl);
                // Each substitution group member is mapped to the head's slot, so occurrences of a
                // member count against the head's minOccurs and maxOccurs. The member's own
                // declaration goes into declarationMap.
                Collection<ElementDecl> group = schema.getSubstitutionGroupMembers(decl);
                for (ElementDecl substituteDecl : group) {
                    int fp = substituteDecl.getFingerprint();
                    counterMap.put(fp, elementIndex);
                    declarationMap.put(fp, substituteDecl);
                }
                elementIndex++;
            } else {
                minima[wildcardIndex] = particle.getMinOccurs();
                maxima[wildcardIndex] = particle.getMaxOccurs();
                wildcardIndex++;
            }
        }
    }

    /**
     * Get the array of maximum occurrences of the particles. The wildcards occupy the first slots,
     * followed by the element particles
     * @return the array of maximum occurrences
     */
    public int[] getMaxima() {
        // Returns the live array, which is null until elaborate has run.
        return maxima;
    }

    /**
     * Get the array of minimum occurrences of the particles. The wildcards occupy the first slots,
     * followed by the element particles
     * @return the array of minimum occurrences
     */
    public int[] getMinima() {
        // Returns the live array, which is null until elaborate has run.
        return minima;
    }

    /**
     * Get an array containing the names of the element particles in the content model.
     * The slots corresponding to wildcards contain null.
     *
     * @return the array of element names
     */
    /*@NotNull*/
    public StructuredQName[] getNameCodes() {
        // Returns the live array, which is null until elaborate has run.
        return elementNames;
    }

    /**
     * Get an IntToIntMap that maps element fingerprints to particle numbers.
     * The map is a HashMap in the case of large xs:all groups
     *
     * @return a map that allows the particle number of an element particle to be determined,
     * given the fingerprint of the element
     */
    public IntToIntMap getCounterMap() {
        // Includes substitution group members, each mapped to the slot of its head.
        return counterMap;
    }

    /**
     * Get a map from element fingerprints to element declaration objects.
     * The returned map is the live state of the model group, so it must be
     * treated as read-only.
     */
    public /*@NotNull*/ IntHashMap<ElementDecl> getDeclarationMap() {
        return declarationMap;
    }

    /**
     * Get the list of wildcards in this xs:all group
     *
     * @return a list that identifies the wildcards
     */
    /*@NotNull*/
    public List<ElementWildcard> getWildcards() {
        if (wildcards == null) {
            // Returns an immutable empty list when addParticle never saw a wildcard; otherwise it
            // returns the live list.
            return Collections.emptyList();
        } else {
            return wildcards;
        }
    }

    /**
     * Test whether the type sub is validly derived by restriction from the type base,
     * which contains an xs:all compositor.
     *
     * @param base     The base type, whose content model contains an xs:all compositor
     * @param sub      The derived type that is being tested against the base
     * @param compiler The schema compiler
     * @return null if the derivation is valid; otherwise a reason for the failure
     */

    protected static /*@Nullable*/ String allSubsumes(/*@NotNull*/ UserComplexType base, /*@NotNull*/ ComplexType sub, SchemaCompiler compiler)
            throws SchemaException {
        // Only the xs:all compositor of the base is consulted, and the derived type is first
        // turned into a single particle.
        ModelGroupParticle all = base.getAllCompositor();
        if (sub instanceof UserComplexType) {
            Particle subp = ((UserComplexType) sub).makeExtendedParticle(compiler);
            // A null result from the particle comparison means the derivation is valid.
            return subsumesParticle(all, subp, compiler);
        } else {
            return "Type " + sub.getDescription() + " is not a valid restriction of a type defined using <xs:all>";
        }
    }

    private static String subsumesParticle(ModelGroupParticle all, Particle subp, SchemaCompiler compiler)
            throws MissingComponentException {
        // Strips wrapper groups that occur exactly once and hold exactly one particle. Example: a
        // sequence with minOccurs = maxOccurs = 1 that contains only element e reduces to the
        // particle for e.
        while (subp instanceof ModelGroupParticle &&
                subp.getMinOccurs() == 1 &&
                subp.getMaxOccurs() == 1 &&
                ((ModelGroupParticle) subp).getGroup().getSimplifiedContentModel().size() == 1) {
            subp = ((ModelGroupParticle) subp).getGroup().getSimplifiedContentModel().get(0);
        }

        // A lone element or wildcard is wrapped in a new sequence, so the same group comparison
        // handles it.
        if (subp instanceof ElementParticle || subp instanceof ElementWildcard) {
            SequenceModelGroup group = new SequenceModelGroup();
            group.addParticle(subp);
            return ((AllModelGroup) all.getGroup()).subsumesAllOrSequence(group, compiler);
        } else if (subp instanceof ModelGroupParticle) {
            ModelGroup subg = ((ModelGroupParticle) subp).getGroup();
            // The derived group must occur at least as often as the base group. Example: base
            // minOccurs 1 against derived minOccurs 0 fails.
            if (all.getMinOccurs() > subp.getMinOccurs()) {
                return "The derived type has a lower minOccurs (" +
                        subp.getMinOccurs() + ") than the base type (" +
                        all.getMinOccurs() + ")";
            }

            // When the base maximum is positive, the derived maximum must be bounded and no
            // larger. Example: base maxOccurs 1 against derived maxOccurs 2 fails.
            if (all.getMaxOccurs() > 0 && (subp.getMaxOccurs() == Particle.UNBOUNDED || all.getMaxOccurs() < subp.getMaxOccurs())) {
                return "The derived type has a greater maxOccurs (" +
                        subp.getMaxOccurs() + ") than the base type (" +
                        all.getMaxOccurs() + ")";
            }

            // Sequences, xs:all groups and named group definitions are compared particle by
            // particle against the base slots.
            if (subg instanceof AllModelGroup ||
                    subg instanceof SequenceModelGroup ||
                    subg instanceof ModelGroupDefinition) {
                return ((AllModelGroup) all.getGroup()).subsumesAllOrSequence(subg, compiler);
            } else if (subg instanceof ChoiceModelGroup) {
                ChoiceModelGroup choice = (ChoiceModelGroup) subg;
                // Each branch of a choice must be a valid restriction on its own, so each is
                // tested recursively against the whole base group. branchNr counts from 1 and is
                // used only to word the message, so a failing third branch reports "Branch 3".
                int branchNr = 1;
                for (Particle branch : choice.getParticles()) {
                    String result = subsumesParticle(all, branch, compiler);
                    if (result != null) {
                        return (branchNr == 1 ? "The first branch" : "Branch " + branchNr) +
                                " of the choice is not a valid restriction of the content model of the base type. " + result;
                    }
                    branchNr++;
                }
                return null;
            } else {
                // Any other group class or particle class is not expected here and raises an
                // AssertionError instead of returning a message.
                throw new AssertionError("Unknown class of ModelGroup " + subg.getClass().getName());
            }
        } else {
            throw new AssertionError("Unknown class of particle " + subp.getClass().getName());
        }
    }

    /**
     * Runs on the base group. Derived particles are tallied per slot: minCounters sums the derived
     * minOccurs and maxCounters the derived maxOccurs for the slot each derived particle maps to.
     * The first violation found is returned as a message, and null means the restriction is valid.
     */
    private String subsumesAllOrSequence(/*@NotNull*/ ModelGroup subg, SchemaCompiler compiler) throws MissingComponentException {
        PreparedSchema schema = compiler.getPreparedSchema();
        List<Particle> baseParticles = getSimplifiedContentModel();
        IntHashMap<ElementParticle> baseElements = new IntHashMap<ElementParticle>(baseParticles.size());
        int[] minCounters = new int[getMinima().length];
        int[] maxCounters = new int[getMaxima().length];
        // baseParticleArray maps slot numbers back to base element particles, and wildcard slots
        // stay null.
        ElementParticle[] baseParticleArray = new ElementParticle[getMinima().length];
        for (Particle p : baseParticles) {
            if (p instanceof ElementParticle) {
                int fp = ((ElementParticle) p).getDeclaration().getFingerprint();
                baseElements.put(fp, (ElementParticle) p);
                // Each base element's slot comes from counterMap, which elaborate built with the
                // same numbering.
                baseParticleArray[counterMap.get(fp)] = (ElementParticle) p;
            }
        }

        List<Particle> derivedParticles = subg.getSimplifiedContentModel();
        // Nested groups in the derived model are flattened with their bounds multiplied out, so
        // each derived element or wildcard carries its effective occurrence range.
        derivedParticles = flattenParticleList(derivedParticles, 1, 1);

        for (int i = 0; i < derivedParticles.size(); i++) {

            if (derivedParticles.get(i) instanceof ElementParticle) {
                ElementParticle derivedElement = (ElementParticle) derivedParticles.get(i);
                int derivedfp = derivedElement.getDeclaration().getFingerprint();
                // A substitution group member of a base element maps to its head's slot, so the
                // derived element is checked as a restriction of that head.
                int counterIndex = counterMap.get(derivedfp);
                // The default value means the fingerprint is neither a base element nor a member
                // of a base element's substitution group.
                if (counterIndex == counterMap.getDefaultValue()) {
                    String clarkName = derivedElement.getDisplayName();
                    return "The derived type allows element " + Err.wrap(clarkName, Err.ELEMENT) + " but the base type does not";
                } else {
                    // The minimums of all derived particles for the same slot are added up and
                    // checked against the base minimum after the loop.
                    minCounters[counterIndex] += derivedElement.getMinOccurs();

                    // An unbounded derived element is allowed only when the base slot is also
                    // unbounded, and in that case maxCounters is not incremented.
                    if (derivedElement.getMaxOccurs() == Particle.UNBOUNDED) {
                        if (getMaxima()[counterIndex] != Particle.UNBOUNDED) {
                            String clarkName = derivedElement.getDisplayName();
                            return "The derived type allows unlimited occurrences of element " +
                                    Err.wrap(clarkName, Err.ELEMENT) + " but the base type does not";
                        }
                    } else {
                        // Bounded maximums are summed across the derived particles for a slot.
                        // Example: base maxOccurs 3 and two derived particles for the element with
                        // maxOccurs 2 each give a total of 4, which exceeds 3 and fails.
                        maxCounters[counterIndex] += derivedElement.getMaxOccurs();
                        int baseMax = getMaxima()[counterIndex];
                        if (baseMax != Particle.UNBOUNDED && maxCounters[counterIndex] > baseMax) {
                            String clarkName = derivedElement.getDisplayName();
                            return "The derived type allows more occurrences (" +
                                    maxCounters[counterIndex] +
                                    ") of element " + Err.wrap(clarkName, Err.ELEMENT) + " than the base type allows (" +
                                    baseMax + ")";
                        }
                    }

                    ElementParticle baseParticle = baseParticleArray[counterIndex];
                    ElementDecl baseElement = baseParticle.getDeclaration();
                    // The derived declaration must match the base declaration, and a non-null
                    // message is passed back unchanged.
                    String err = UserComplexType.elementParticleMatches(baseElement, derivedElement.getDeclaration(), compiler);
                    if (err != null) {
                        return err;
                    }

                    try {
                        // The derived element's type must derive from the base element's type
                        // under the base type's block setting. A SchemaException is turned into a
                        // message rather than propagated.
                        derivedElement.getDeclaration().getType().checkTypeDerivationIsOK(baseElement.getType(), baseElement.getType().getBlock());
                    } catch (SchemaException err2) {
                        String clarkName = derivedElement.getDisplayName();
                        return "The type of element " + Err.wrap(clarkName, Err.ELEMENT) + " in the derived type is not validly derived from the type of the corresponding element in the base type";
                    }
                }

            } else if (derivedParticles.get(i) instanceof ElementWildcard) {
                ElementWildcard wp = (ElementWildcard) derivedParticles.get(i);
                Wildcard w = wp.getWildcard();
                // counterIndex walks the base wildcards in order, so it equals each base
                // wildcard's slot. union gathers the base wildcards that overlap the derived
                // wildcard, and unionMax sums their maximums.
                int counterIndex = 0;
                Wildcard union = null;
                int unionMax = 0;
                for (Particle baseParticle : baseParticles) {
                    if (baseParticle instanceof ElementWildcard) {
                        ElementWildcard vp = (ElementWildcard) baseParticle;
                        Wildcard v = vp.getWildcard();
                        if (v.overlaps(w)) {
                            if (union == null) {
                                union = v;
                            } else {
                                // The union is built step by step using the name pool, and
                                // checking stops once it cannot be expressed as a wildcard.
                                union = Wildcard.makeUnion(union, v, compiler.getNamePool());
                            }
                            if (union.isInexpressible()) {
                                return "The union of the wildcards in the base type that match a wildcard in the derived type is inexpressible";
                            }
                            // Once any overlapping base wildcard is unbounded, unionMax stays
                            // unbounded. Example: overlapping base wildcards with maxOccurs 2 and
                            // 3 give unionMax 5, so a derived wildcard with maxOccurs 6 fails
                            // after the loop.
                            if (vp.getMaxOccurs() == Particle.UNBOUNDED || unionMax == Particle.UNBOUNDED) {
                                unionMax = Particle.UNBOUNDED;
                            } else {
                                unionMax += vp.getMaxOccurs();
                            }
                            // An unbounded derived maximum is not added here; after the loop it is
                            // rejected against unionMax unless the union is unbounded.
                            if (wp.getMaxOccurs() != Particle.UNBOUNDED) {
                                maxCounters[counterIndex] += wp.getMaxOccurs();
                                int baseMax = vp.getMaxOccurs();
                                if (baseMax != Particle.UNBOUNDED && maxCounters[counterIndex] > baseMax) {
                                    return "The derived type allows more occurrences (" +
                                            maxCounters[counterIndex] + ") of a wildcard than the base type allows (" +
                                            baseMax + ")";
                                }
                            }
                            // A positive comparison means the base wildcard's processContents is
                            // stricter than the derived one's.
                            if (v.compareStrength(w) > 0) {
                                return "A wildcard in the derived type has a less strict processContents than the corresponding wildcard in the base type";
                            }
                        }

                        // The derived minimum is credited to a base wildcard only when every name
                        // the derived wildcard accepts is also accepted by that base wildcard.
                        if (w.isSubset(v, getConfiguration().getNamePool())) {
                            minCounters[counterIndex] += wp.getMinOccurs();
                        }
                        // Incremented for every base wildcard, overlapping or not, so counterIndex
                        // stays aligned with the slots.
                        counterIndex++;
                    } else if (baseParticle instanceof ElementParticle) {
                        ElementParticle ep = (ElementParticle) baseParticle;
                        // When the derived wildcard can match a base element's name, that element
                        // must also appear explicitly in the derived model, unless the base
                        // declaration's type is xs:anyType.
                        if (wp.getWildcard().matches(ep.getTargetComponentName(), true, schema, null)) {
                            boolean found = false;
                            for (Particle derivedParticle : derivedParticles) {
                                if (derivedParticle instanceof ElementParticle) {
                                    if (derivedParticle.getTargetComponentName().equals(ep.getTargetComponentName())) {
                                        found = true;
                                    }
                                }
                            }
                            if (!found && ep.getDeclaration().getType() != AnyType.INSTANCE) {
                                return "The derived type contains a wildcard which matches elements named " +
                                        Err.wrap(ep.getDisplayName(), Err.ELEMENT) +
                                        " but which allows element content that the element particle for " +
                                        Err.wrap(ep.getDisplayName(), Err.ELEMENT) +
                                        " in the base type does not allow";
                            }
                        }
                    }
                }

                if (unionMax != Particle.UNBOUNDED) {
                    // A unionMax of 0 means no base wildcard overlapped the derived wildcard.
                    if (unionMax == 0) {
                        return "A wildcard in the derived type allows elements that are not permitted by the base type";
                    } else {
                        if (wp.getMaxOccurs() == Particle.UNBOUNDED) {
                            return "A wildcard in the derived type allows unlimited occurrences, but the base type imposes a limit";
                        } else if (wp.getMaxOccurs() > unionMax) {
                            return "A wildcard in the derived type allows more occurrences (" +
                                    wp.getMaxOccurs() + ") than the maximum allowed by the base type (" + unionMax + ")";
                        }
                    }
                }

                // Every name the derived wildcard accepts must be covered by the union of the
                // overlapping base wildcards.
                if (!w.isSubset(union, compiler.getNamePool())) {
                    return "A wildcard in the derived type allows elements that do not match any wildcard in the base type";
                }

            } else {
                // Any flattened derived particle other than an element or a wildcard is rejected.
                return "?A type derived by restriction from <xs:all> must only contain element particles and wildcard particles in its content model";
            }
        }

        // Once all derived particles are tallied, each base element's summed minimum must reach
        // its own minOccurs. The message tells apart a slot never matched (both counters 0), a
        // slot matched only optionally, and a positive total that is too small.
        for (int i = 0; i < baseParticles.size(); i++) {
            Particle p = baseParticles.get(i);
            if (p instanceof ElementParticle) {
                int counterIndex = counterMap.get(((ElementParticle) p).getDeclaration().getFingerprint());
                if (minCounters[counterIndex] < p.getMinOccurs()) {
                    String clarkName = p.getTargetComponentName().getDisplayName();
                    if (minCounters[counterIndex] == 0) {
                        if (maxCounters[counterIndex] == 0) {
                            return "Element " + Err.wrap(clarkName, Err.ELEMENT) + " is mandatory in the base type, but is not permitted in the derived type";
                        } else {
                            return "Element " + Err.wrap(clarkName, Err.ELEMENT) + " is mandatory in the base type, but is not mandatory in the derived type";
                        }
                    } else {
                        return "Element " + Err.wrap(clarkName, Err.ELEMENT) + " allows a smaller number of occurrences (" +
                                minCounters[counterIndex] + ") in the derived type than the minimum required by the base type (" +
                                p.getMinOccurs() + ")";
                    }
                }
            }
        }
        // Wildcard slots are checked in the same way against each base wildcard's minOccurs.
        if (wildcards != null) {
            for (int i = 0; i < wildcards.size(); i++) {
                if (minCounters[i] < wildcards.get(i).getMinOccurs()) {
                    if (minCounters[i] == 0) {
                        return "A wildcard is mandatory in the base type, but is not permitted in the derived type";
                    } else {
                        return "A wildcard in the base type allows a smaller number of occurrences (" +
                                minCounters[i] + ") in the derived type than the minimum required by the base type (" +
                                wildcards.get(i).getMinOccurs() + ")";
                    }
                }
            }
        }
        return null;
    }

    /**
     * Flatten a particle list, copying it if necessary
     */

    private List<Particle> flattenParticleList(List<Particle> particles, int min, int max) throws MissingComponentException {
        // With unit bounds and no group particles, the input list is returned as it is, without
        // copying.
        if (min == 1 && max == 1) {
            boolean alreadyFlat = true;
            for (Particle p : particles) {
                if (p instanceof ModelGroupParticle) {
                    alreadyFlat = false;
                    break;
                }
            }
            if (alreadyFlat) {
                return particles;
            }
        }
        List<Particle> p2 = new ArrayList<Particle>();
        for (Particle p : particles) {
            if (p instanceof ModelGroupParticle) {
                ModelGroup group = (ModelGroup) p.getTarget();
                // Bounds multiply through nesting. Example: a sequence with maxOccurs 2 reached
                // with max 3 gives newMax 6, and an element with maxOccurs 1 inside it becomes
                // maxOccurs 6.
                int newMin = min * p.getMinOccurs();
                // Any branch of a choice may be absent, so every particle beneath a choice gets a
                // minimum of 0.
                if (group instanceof ChoiceModelGroup) {
                    newMin = 0;
                }
                int newMax;
                if (max == Particle.UNBOUNDED || p.getMaxOccurs() == Particle.UNBOUNDED) {
                    newMax = Particle.UNBOUNDED;
                } else {
                    newMax = max * p.getMaxOccurs();
                }
                List<Particle> mp = flattenParticleList(group.getSimplifiedContentModel(), newMin, newMax);
                p2.addAll(mp);
            } else if (min == 1 && max == 1) {
                p2.add(p);
            } else if (p instanceof ElementParticle) {
                ElementParticle e2 = ((ElementParticle) p).copy();
                e2.setMinOccurs(p.getMinOccurs() * min);
                e2.setMaxOccurs(max == Particle.UNBOUNDED || p.getMaxOccurs() == Particle.UNBOUNDED ? Particle.UNBOUNDED : p.getMaxOccurs() * max);
                p2.add(e2);
            } else if (p instanceof ElementWildcard) {
                ElementWildcard e2 = ((ElementWildcard) p).copy();
                e2.setMinOccurs(p.getMinOccurs() * min);
                e2.setMaxOccurs(max == Particle.UNBOUNDED || p.getMaxOccurs() == Particle.UNBOUNDED ? Particle.UNBOUNDED : p.getMaxOccurs() * max);
                p2.add(e2);
            }
        }
        return p2;
    }


}
