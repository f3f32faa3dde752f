package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntHashSet;

/**
 * A common superclass for the various types of model group (all, choice, sequence).
 * This is an abstract class, and a model group is always an instance of one of its subclasses
 * To simplify implementation, particles are shared across the three kinds of group.
 */

public abstract class ModelGroup extends SchemaStructure implements UserSchemaComponent, Term {

    protected List<Particle> contentModel;
    /**
     * This is built on the first call to getSimplifiedContentModel and is never rebuilt. Particles
     * added afterwards, or a model replaced by setContentModel, do not show in it.
     */
    protected List<Particle> simplifiedContentModel;    // simplified contentModel (simplified w.r.t pointlessness)

    /**
     * Create a model group
     */

    public ModelGroup() {
        contentModel = new ArrayList<Particle>(20);
    }

    /**
     * Get the name of the compositor
     */

    public abstract String getCompositorName();


    /**
     * Add another particle to the content model of the group
     * @param particle the particle to be added
     */

    public void addParticle(Particle particle) {
        if (particle != null) {
            // A particle with minOccurs and maxOccurs both 0 can never match, so it is dropped.
            // For example, a with minOccurs=0 maxOccurs=0 is left out, while a with minOccurs=0
            // maxOccurs=1 is kept. A null particle is ignored as well.
            if (particle.getMinOccurs() != 0 || particle.getMaxOccurs() != 0) {
                contentModel.add(particle);
            }
        }
    }

    /**
     * Set an explicit content model
     * @param model the content model
     */

    public void setContentModel(List<Particle> model) {
        // The list is held as given, without the null and zero-occurrence filtering of
        // addParticle. Later changes made by the caller to this list show through here.
        contentModel = model;
    }

    /**
     * Ask whether the group is emptiable (that is, whether the content model
     * matches an empty sequence of children)
     * @return true if the group can match zero-length content
     */

    public abstract boolean isEmptiable() throws MissingComponentException;

    /**
     * Ask whether the model group is pointless
     * @param mgp the enclosing ModelGroupParticle
     * @return true if the model group as a whole indicates an empty sequence of child elements,
     * that is, for an xs:sequence or xs:choice with no contents
     */

    public boolean isPointless(ModelGroup mgp) throws MissingComponentException {
        // The group is pointless when the simplified model, after nested pointless groups are
        // inlined, holds no particles.
        return getSimplifiedContentModel().isEmpty();
    }

    /**
     * Get the particles making up the content model
     * @return the particles
     */

    public List<Particle> getParticles() {
        return contentModel;
    }

    /**
     * Get the number of particles making up the content model
     * @return the number of particles
     */

    public int getContentModelSize() {
        return contentModel.size();
    }

    /**
     * Ask whether the content model contains no particles
     * @return true if there are no particles
     */

    public boolean isEmpty() {
        // This reflects the particles as written, not the simplified model.
        return getParticles().isEmpty();
    }


    /**
     * Test whether a nested model group particle contains an all model group
     * @param includeSubgroups true to examine the simplified content model, false to examine
     * the content model as written
     * @return true if a nested model group reports that it contains an all model group
     */

    public boolean containsAll(boolean includeSubgroups) throws MissingComponentException {
        // The nested group is examined with the same flag, so it is seen in the same form,
        // simplified or as written, as this group.
        List<Particle> cm = includeSubgroups ? getSimplifiedContentModel() : contentModel;
        for (Particle p : cm) {
            if (p instanceof ModelGroupParticle && ((ModelGroupParticle)p).getGroup().containsAll(includeSubgroups)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Get a simplified contentModel (simplified w.r.t pointlessness)
     * of nested xs:all, xs:choice and xs:sequence groups
     */
    
    public List<Particle> getSimplifiedContentModel() throws MissingComponentException {
        if (simplifiedContentModel == null) {
            simplifiedContentModel = new ArrayList<Particle>(contentModel.size());
            for (Particle p : contentModel) {
                if (p instanceof ModelGroupParticle) {
                    ModelGroup mgd = ((ModelGroupParticle) p).getGroup();
                    // A nested group that is pointless here is replaced by its own simplified
                    // particles, so flattening reaches any depth. For example, if the inner group
                    // of (a, (b, c)) is pointless, the result is (a, b, c).
                    if (p.isPointless(this)) {
                        simplifiedContentModel.addAll(mgd.getSimplifiedContentModel());
                    } else if (this instanceof AllModelGroup && mgd instanceof AllModelGroup) {
                        simplifiedContentModel.addAll(mgd.getSimplifiedContentModel());
                    } else {
                        simplifiedContentModel.add(p);
                    }
                } else {
                    simplifiedContentModel.add(p);
                }
            }
        }
        return simplifiedContentModel;
    }

    /**
     * Mark all the sub-particles of this particle, where they are vulnerable to parsing difficulties, e.g.
     * particles (a, b?)+
     * @param isRepeatable true if this particle is repeatable within its parent (e.g.{a,b} is repeatable in (a,b)+)
     */

    public void markVulnerableSubParticles(boolean isRepeatable) throws MissingComponentException {

        if (isRepeatable) {

            // Get the set of optional terms in the contentModel
            int numberOfOptionalSubParticles = 0;
            for (Particle p : contentModel) {
                // A particle counts as optional when minOccurs is 0 or it can match empty content.
                if (p.getMinOccurs() == 0 || p.isEmptiable()) {
                    numberOfOptionalSubParticles++;
                }
            }

            // With an empty content model this holds as 0 == 0, and the loop marks nothing.
            if (numberOfOptionalSubParticles == contentModel.size()) {
                // if all sub-particles are optional, they are all vulnerable (e.g. for (a*, b?)+, we mark both a and b)
                for (Particle p : contentModel) {
                    p.setVulnerable(true);
                }

            } else if (numberOfOptionalSubParticles == contentModel.size() - 1) {
                // if all but one sub-particle is optional, the mandatory particle is vulnerable
                // (e.g. for (a, b?)+, only a is marked)
                for (Particle p : contentModel) {
                    // This branch has exactly one mandatory particle; it is marked, and the loop
                    // stops there.
                    if (p.getMinOccurs() == 0 || p.isEmptiable()) {
                        continue;
                    }
                    p.setVulnerable(true);
                    break;
                }
            }
        }

        // See if our sub-particles are vulnerable, irrespective of whether this particle is repeatable.

        for (Particle p : contentModel) {
            // Nested groups are descended into whether or not this group is repeatable. Other
            // particles are not descended into.
            if (p instanceof ModelGroupParticle) {
                p.markVulnerableSubParticles();
            }
        }
    }

    /**
     * Look for cycles in this model group
     * @param references components already visited on the path from the root
     * @param compiler the schema compiler
     * @throws SchemaException if a cycle is found
     */

    public void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler) throws SchemaException {
        // This group stays on the stack only while its particles are examined, so the stack holds
        // the path from the root. A group definition detects a cycle by finding itself on it.
        references.push(this);
        for (Particle p : getParticles()) {
            p.lookForCycles(references, compiler);
        }
        references.pop();
    }

    /**
     * Validate the model group
     *
     * @param compiler the schema compiler
     * @return true if the group is valid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        for (Particle p : getParticles()) {
            if (p instanceof ModelGroupParticle) {
                ModelGroupParticle mgParticle = ((ModelGroupParticle)p);
                // A group reference must resolve before its group can be validated. An unresolved
                // one stops at once with status INCOMPLETE rather than INVALID, and the remaining
                // particles are not checked.
                mgParticle.tryToResolve(compiler, false);
                if (mgParticle.isResolved()) {
                    // Using &= means every particle is still validated, so all errors are
                    // reported, not just the first.
                    result &= mgParticle.getGroup().validate(compiler);
                } else {
                    compiler.error("Group " + mgParticle.getTargetComponentName().getDisplayName() +
                            " is referenced, but has not been declared", this);
                    setValidationStatus(SchemaValidationStatus.INCOMPLETE);
                    return false;
                }
            } else {
               result &= p.validate(compiler);
            }
        }

        // Element consistency is checked only after every particle has validated.
        if (!result) {
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }

        // A fresh map is created for each call. checkElements then fills it from this group and
        // all nested groups, so names are compared across the whole tree.
        IntHashMap<ElementDecl> elements = new IntHashMap<ElementDecl>(20);
        result &= checkElements(elements, compiler);
         if (!result) {
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }

        return true;
    }

    /**
     * Check that the element declarations in this model group obey the rules about consistency of
     * re-use of names. Called recursively for each model group in this schema document
     *
     * @param map     combined Map from element name to ElementDecl gathered from all particles of
     *                this group and of all children subgroups
     * @param compiler the schema compiler
     * @return false if errors were reported, else true.
     */

    protected boolean checkElements(IntHashMap<ElementDecl> map, SchemaCompiler compiler)
            throws SchemaException, MissingComponentException {
        PreparedSchema schema = compiler.getPreparedSchema();
        // Only wildcards that are direct particles of this group are collected. Each nested group
        // checks its own wildcards in its recursive call.
        Set<ElementWildcard> wildcards = new HashSet<ElementWildcard>();
        // check each particle, and also recursively check all child groups
        for (Particle p : getParticles()) {
            if (p instanceof ModelGroupParticle) {
                // One map is shared with nested groups, so a name declared in a nested group is
                // compared with the same name at this level. The first error stops the whole
                // check.
                boolean ok = ((ModelGroupParticle)p).getGroup().checkElements(map, compiler);
                if (!ok) {
                    return false;
                }
            } else if (p instanceof ElementWildcard) {
                wildcards.add((ElementWildcard)p);
            } else if (p instanceof ElementParticle) {
                if (!p.isResolved()) {
                    String err = "Unresolved reference to element " +
                                    Err.wrap(p.getTargetComponentName().getDisplayName(), Err.ELEMENT);
                    compiler.error(err, this);
                    return false;
                }
                ElementDecl e = ((ElementParticle)p).getDeclaration();
                // The map is keyed by fingerprint, so only the first declaration of each name is
                // stored and later ones are compared with it. For example, a declared as xs:int
                // and then as xs:string is reported.
                int key = e.getFingerprint();
		        ElementDecl prev = map.get(key);
                if (prev == null) {
                    map.put(key, e);
                } else {
                    if (!e.getType().equals(prev.getType())) {
                        String err =
                                "Two elements in the content model have the same name " +
                                        Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                        " but different types. " +
                                        "This violates the constraint 'Element Declarations Consistent'.";
                        compiler.error(err, this);
                        return false;
                    }
                    if (!e.hasSameTypeTable(prev)) {
                        String err =
                                "Two elements in the content model have the same name " +
                                        Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                        " but different type alternatives. " +
                                        "This violates the constraint 'Element Declarations Consistent'.";
                        compiler.error(err, this);
                        return false;
                    }
                }
            }
        }

        // Within this group find any substitution group heads where a member of the subst group
        // is in the content model, and check that the two element particles (one via the subst group,
        // one explicit in the content model) are consistent.
        Iterator<ElementDecl> iterM = map.valueIterator();
        // The map also holds declarations gathered from nested groups, so substitution group
        // members are matched across the whole group tree.
        while (iterM.hasNext()) {
            ElementDecl e = iterM.next();
            // Only global declarations are looked up as substitution group heads.
            if (e.isGlobal()) {
                for (ElementDecl member : schema.getSubstitutionGroupMembers(e)) {
                    ElementDecl local = map.get(member.getFingerprint());
                    // local != member means the same name is bound to a different declaration
                    // object. The substitution group member itself appearing in the content model
                    // is no conflict.
                    if (local != null && local != member) {
                        if (!member.getType().isSameType(local.getType())) {
                            String err =
                                    "An element " + Err.wrap(member.getDisplayName(), Err.ELEMENT) +
                                            " appears in the content model both as a local element and also as a member of the substitution group of element " +
                                            Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                            ", and the two element declarations have different types. " +
                                            "This violates the constraint 'Element Declarations Consistent'.";
                            compiler.error(err, this);
                            setValidationStatus(SchemaValidationStatus.INVALID);
                            return false;
                        }
                        if (!member.hasSameTypeTable(local)) {
                            String err =
                                    "An element " + Err.wrap(member.getDisplayName(), Err.ELEMENT) +
                                            " appears in the content model both as a local element and also as a member of the substitution group of element " +
                                            Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                            ", and the two element declarations have different type alternatives. " +
                                            "This violates the constraint 'Element Declarations Consistent'.";
                            compiler.error(err, this);
                            return false;
                        }
                    }
                }
            }
        }

        // Check whether there are both a strict or lax wildcard in the
        // content model (in this group, not a child group) that could match a global element E, and a
        // local element declaration with the same name as E.

        if (!wildcards.isEmpty() && compiler.getConfiguration().getXsdVersion() != Configuration.XSD10) {
            iterM = map.valueIterator();
            while (iterM.hasNext()) {
                ElementDecl local = iterM.next();
                if (!local.isGlobal()) {
                    ElementDecl global = compiler.getPreparedSchema().getElementDecl(local.getComponentName());
                    if (global != null) {
                        for (ElementWildcard wild : wildcards) {
                            Wildcard card = wild.getWildcard();
                            // A skip wildcard is left out; only strict and lax wildcards are
                            // compared with the global declaration.
                            if (!card.getProcessContents().equals("skip")) {
                                if (card.matches(global.getComponentName(), true, compiler.getPreparedSchema(), null)) {
                                    if (!local.hasSameTypeTable(global)) {
                                        String err =
                                                "A local element " + Err.wrap(local.getDisplayName(), Err.ELEMENT) +
                                                        " appears in the content model that has the same name as a global" +
                                                        " element declaration that could match a strict or lax wildcard in the content model. " +
                                                        "The table of type alternatives differs between" +
                                                        " the local element declaration and the global element declaration," +
                                                        " which violates the Element Declarations Consistent constraint.";
                                        compiler.error(err, this);
                                        return false;

                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

        return true;
    }


    /**
     * Get the type of a child element particle identified by its fingerprint
     *
     * @param elementName the child element identified by its fingerprint
     * @param schema      the schema (used if a substitution group head is used in the content model
     *                    but not in the instance)
     * @return the schema type, or null if no element with a matching name is present.
     * @throws MissingComponentException if a suitable element cannot be returned because some part of a schema is missing
     */

    public SchemaType getElementParticleType(int elementName, Schema schema) throws MissingComponentException {
        SchemaType t;
        // The first particle in document order that knows the name decides the type. Later
        // particles with the same name are not consulted.
        for (Particle p : getParticles()) {
            t = p.getElementParticleType(elementName, schema);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * Get the basic cardinality of a child element particle identified by its fingerprint
     *
     * @param elementName the child element identified by its fingerprint
     * @param schema      the schema (used if a substitution group head is used in the content model
     *                    but not in the instance)
     * @return the combined cardinality of the matching particles
     * @throws MissingComponentException if a suitable element cannot be returned because some part of a schema is missing
     */

    public int getElementParticleCardinality(int elementName, Schema schema) throws MissingComponentException {
        // The cardinality starts as EMPTY, and particles that do not mention the name leave it
        // unchanged. A name that appears nowhere therefore yields EMPTY.
        int card = StaticProperty.EMPTY;
        int t;
        for (Particle p : getParticles()) {
            t = p.getElementParticleCardinality(elementName, schema);
            if (t != StaticProperty.EMPTY) {
                // In a sequence, occurrences add up; for example, (a, a) combines exactly-one with
                // exactly-one to give one-or-more. Any other group kind takes the union instead.
                if (this instanceof SequenceModelGroup) {
                    card = Cardinality.sum(card, t);
                } else {
                    card = Cardinality.union(card, t);
                }
            }
        }
        return card;
    }

    /**
     * Ask whether the content model contains an element wildcard
     *
     */

    public boolean containsElementWildcard() throws MissingComponentException {
        for (Particle p : getParticles()) {
            if (p.containsElementWildcard()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the set of all elements that can appear among the child nodes
     *
     * @param schema the containing schema (used for the case where the particle is
     *               an element wildcard)
     * @param result a set to which the fingerprints of all elements permitted by the content model
     *               will be added
     */

    public void gatherAllPermittedElements(Schema schema, IntHashSet result, boolean ignoreWildcards)
            throws SchemaException {
        for (Particle p : getParticles()) {
            p.gatherAllPermittedElements(schema, result, ignoreWildcards);
        }
    }

    /**
     * Compile the particle as a component of a content model automaton
     *
     * @param compiler the schema compiler
     * @throws SchemaException if any error occurs
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        for (Particle p : getParticles()) {
            p.compile(compiler);
        }
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        // The status guard makes particle fixup and the cycle check run once per group. A
        // re-entrant call made while the status is VALIDATING skips them.
        if (getFixupStatus() == SchemaValidationStatus.UNVALIDATED) {
            setFixupStatus(SchemaValidationStatus.VALIDATING);

            for (Particle p : contentModel) {
                p.fixup(compiler);
            }
            // Cycle detection starts from an empty stack rooted at this group, after every
            // particle has been fixed up.
            lookForCycles(new Stack<SchemaComponent>(), compiler);
        }
        setFixupStatus(SchemaValidationStatus.VALIDATED);

        return true;
    }

    public Term getTerm() {
        return this;
    }

    /**
     * Serialize the contentModel of this ModelGroup
     * @param serializer the output renderer
     * @throws XPathException if a serialization error occurs
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException, MissingComponentException {
        String element = getCompositorName();
        serializer.startElement(element);
        for (Particle contentParticle : getParticles()) {
            contentParticle.serializeParticle(serializer);
        }
        serializer.endElement();
    }

    public static final StringValue SV_MODEL_GROUP = new StringValue(Latin1.of("Model Group"));

    public FunctionItem getComponentAsFunction() {
        final ModelGroup thisModelGroup = this;
        return accessorFunction(arg -> {
            String key = arg.head().getStringValue();
            // Any key not listed returns an empty sequence.
            switch (key) {
                case "class":
                    return SV_MODEL_GROUP;
                case "implementation":
                    return new ObjectValue<>(thisModelGroup);
                case "compositor":
                    return new StringValue(getCompositorName());
                case "particles":
                    List<Item> particles = new ArrayList<>();
                    for (Particle p : getParticles()) {
                        particles.add(p.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(particles);
                default:
                    return EmptySequence.INSTANCE;
            }

        });
    }
}
