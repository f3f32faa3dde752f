package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.AllModelGroup;
import com.welromex.ee.schema.ChoiceModelGroup;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.Term;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * A finite state machine that validates the sequence of child elements of an element against the
 * content model of its complex type.
 * <p>The machine is built in two steps: {@link #compileParticle} turns the particle of the content
 * model into a nondeterministic machine (with lambda transitions), working backwards from the final
 * state, and {@link #determinize} turns that into a deterministic machine by the subset construction.
 * Element and wildcard particles with large occurrence limits are not unrolled: they become a single
 * state with a counter (see {@link CountingState}), provided they are not vulnerable to
 * non-determinism and do not lie within another repeated particle.</p>
 */

public class FiniteStateMachine {

    /**
     * Above this number of occurrences, a repeated element or wildcard particle is represented by a
     * counted state rather than by one state per occurrence.
     */

    private static final int COUNTING_THRESHOLD = 16;

    private final UserComplexType type;
    private final List<AutomatonState> states = new ArrayList<>();
    private AutomatonState initialState;
    private Wildcard openContentWildcard;
    private boolean openContentInterleaved;

    /**
     * Create a machine containing only an initial state
     *
     * @param type         the complex type whose content model the machine represents
     * @param determinized true if the machine is deterministic, in which case its states are
     *                     DeterminizedStates; false for a machine under construction, whose states are
     *                     NonDeterminizedStates
     */

    public FiniteStateMachine(UserComplexType type, boolean determinized) {
        this.type = type;
        initialState = determinized ? new DeterminizedState(this) : new NonDeterminizedState(this);
    }

    /**
     * Give a newly created state the next state number. Called by the constructor of every state.
     *
     * @param state the new state
     */

    public void allocateStateNumber(AutomatonState state) {
        state.stateNumber = states.size();
        states.add(state);
    }

    /**
     * Get the state with a given number
     *
     * @param number the state number
     * @return the state with that number
     */

    public AutomatonState getState(int number) {
        return states.get(number);
    }

    /**
     * Get the complex type whose content model this machine represents
     *
     * @return the complex type
     */

    public UserComplexType getComplexType() {
        return type;
    }

    public AutomatonState getInitialState() {
        return initialState;
    }

    public void setInitialState(AutomatonState state) {
        initialState = state;
    }

    /**
     * Set the open content wildcard of the content model
     *
     * @param wildcard    the wildcard, or null if there is no open content
     * @param interleaved true for interleaved open content, false for suffix open content
     */

    public void setOpenContentWildcard(Wildcard wildcard, boolean interleaved) {
        openContentWildcard = wildcard;
        openContentInterleaved = interleaved;
    }

    public Wildcard getOpenContentWildcard() {
        return openContentWildcard;
    }

    public boolean isOpenContentInterleaved() {
        return openContentInterleaved;
    }

    /**
     * Compile a particle into states of a nondeterministic machine
     *
     * @param compiler   the schema compiler
     * @param particle   the particle of the content model
     * @param finalState the state to be reached after the particle has been matched
     * @param type       the complex type whose content model is being compiled
     * @param machine    the nondeterministic machine to which the new states are added
     * @return the state in which matching of the particle starts
     * @throws SchemaException if the content model cannot be compiled
     */

    public static AutomatonState compileParticle(SchemaCompiler compiler, Particle particle,
                                                 NonDeterminizedState finalState, UserComplexType type,
                                                 FiniteStateMachine machine) throws SchemaException {
        return new ParticleCompiler(compiler, machine).compile(particle, finalState, false);
    }

    /**
     * Make a deterministic machine accepting the same sequences as a nondeterministic one, by the
     * subset construction. Ambiguities in the content model (violations of the Unique Particle
     * Attribution constraint) are detected as the transitions of the new states are added.
     *
     * @param compiler the schema compiler
     * @param machine  the nondeterministic machine
     * @return the deterministic machine
     * @throws SchemaException if the content model is ambiguous
     */

    public static FiniteStateMachine determinize(SchemaCompiler compiler, FiniteStateMachine machine)
            throws SchemaException {
        FiniteStateMachine result = new FiniteStateMachine(machine.type, true);
        Map<BitSet, AutomatonState> subsets = new HashMap<>();
        Deque<BitSet> pending = new ArrayDeque<>();
        BitSet start = machine.closure(machine.initialState.getStateNumber());
        subsets.put(start, result.initialState);
        pending.add(start);
        while (!pending.isEmpty()) {
            BitSet subset = pending.poll();
            AutomatonState newState = subsets.get(subset);
            AutomatonState counted = null;
            boolean isFinal = false;
            // The transitions leaving the members of the subset, grouped by term (compared by
            // identity), in the order found
            Map<Term, List<Edge>> byTerm = new IdentityHashMap<>();
            List<Term> terms = new ArrayList<>();
            for (int n = subset.nextSetBit(0); n >= 0; n = subset.nextSetBit(n + 1)) {
                AutomatonState member = machine.getState(n);
                isFinal |= member.isConditionallyFinalState();
                if (member.requiresCounter()) {
                    if (counted != null) {
                        throw new SchemaException("Ambiguous content model: a repeated particle can be matched in more than one way");
                    }
                    counted = member;
                }
                for (Edge edge : member.getEdges()) {
                    Term term = edge.getTerm();
                    if (!byTerm.containsKey(term)) {
                        byTerm.put(term, new ArrayList<>(2));
                        terms.add(term);
                    }
                    byTerm.get(term).add(edge);
                }
            }
            newState.setFinalState(isFinal);
            if (counted != null) {
                newState.setLimits(counted.getMinOccurs(), counted.getMaxOccurs());
            }
            for (Term term : terms) {
                List<Edge> edges = byTerm.get(term);
                BitSet targets = new BitSet();
                List<Particle> particles = new ArrayList<>(2);
                for (Edge edge : edges) {
                    targets.or(machine.closure(edge.getTargetState().getStateNumber()));
                    if (!particles.contains(edge.getParticle())) {
                        particles.add(edge.getParticle());
                    }
                }
                AutomatonState target = subsets.get(targets);
                if (target == null) {
                    target = new DeterminizedState(result);
                    subsets.put(targets, target);
                    pending.add(targets);
                }
                if (counted != null && targets.get(counted.getStateNumber()) && target != newState) {
                    throw new SchemaException("Ambiguous content model: a repeated particle can be matched in more than one way");
                }
                // The same term reached through two different particles is ambiguous. Adding an
                // edge for each particle lets the state report this with the names involved.
                for (Particle particle : particles) {
                    newState.addEdge(compiler, term, particle, target);
                }
            }
        }
        return result;
    }

    /**
     * Get the states reachable from a given state through lambda transitions, including the state
     * itself
     */

    private BitSet closure(int stateNumber) {
        BitSet result = new BitSet();
        Deque<Integer> pending = new ArrayDeque<>();
        pending.add(stateNumber);
        result.set(stateNumber);
        while (!pending.isEmpty()) {
            AutomatonState state = getState(pending.poll());
            if (state instanceof NonDeterminizedState) {
                for (NonDeterminizedState next : ((NonDeterminizedState) state).getLambdaTransitions()) {
                    if (!result.get(next.getStateNumber())) {
                        result.set(next.getStateNumber());
                        pending.add(next.getStateNumber());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Test whether every sequence of elements accepted by one deterministic machine is also accepted
     * by another, with each element declaration of the derived machine matching a corresponding
     * declaration or wildcard of the base machine. This is used to check that the content model of a
     * type derived by restriction is a valid restriction of the content model of its base type.
     *
     * @param base     the machine of the base type
     * @param sub      the machine of the derived type
     * @param compiler the schema compiler
     * @return null if the base machine subsumes the derived machine; otherwise a message explaining
     * why not
     * @throws SchemaException if components of the content models are missing
     */

    public static String subsumesMachine(FiniteStateMachine base, FiniteStateMachine sub, SchemaCompiler compiler)
            throws SchemaException {
        PreparedSchema schema = compiler.getPreparedSchema();
        Set<Long> visited = new HashSet<>();
        Deque<AutomatonState[]> pending = new ArrayDeque<>();
        pending.add(new AutomatonState[]{sub.initialState, base.initialState});
        visited.add(pairKey(sub.initialState, base.initialState));
        while (!pending.isEmpty()) {
            AutomatonState[] pair = pending.poll();
            AutomatonState s = pair[0];
            AutomatonState b = pair[1];
            if (s.isConditionallyFinalState() && !b.isConditionallyFinalState()) {
                return "The derived type allows the content to end at a point where the base type requires further elements";
            }
            if (s.requiresCounter() && b.requiresCounter()) {
                if (s.getMinOccurs() < b.getMinOccurs()) {
                    return "The derived type allows fewer repetitions (" + s.getMinOccurs() +
                            ") than the minimum allowed by the base type (" + b.getMinOccurs() + ")";
                }
                if (b.getMaxOccurs() != Particle.UNBOUNDED && (s.getMaxOccurs() == Particle.UNBOUNDED || s.getMaxOccurs() > b.getMaxOccurs())) {
                    return "The derived type allows more repetitions than the maximum allowed by the base type (" +
                            b.getMaxOccurs() + ")";
                }
            }
            for (Edge edge : s.getEdges()) {
                Edge baseEdge;
                if (edge.getTerm() instanceof ElementDecl) {
                    ElementDecl decl = (ElementDecl) edge.getTerm();
                    baseEdge = b.getTransition(decl.getFingerprint(), base.type, schema);
                    if (baseEdge == null) {
                        return "The derived type allows element " + Err.wrap(decl.getDisplayName(), Err.ELEMENT) +
                                " at a point where the base type does not allow it";
                    }
                    if (baseEdge.getTerm() instanceof ElementDecl) {
                        ElementDecl baseDecl = (ElementDecl) baseEdge.getTerm();
                        String reason = UserComplexType.elementParticleMatches(baseDecl, decl, compiler);
                        if (reason != null) {
                            return reason;
                        }
                        try {
                            decl.getType().checkTypeDerivationIsOK(baseDecl.getType(), baseDecl.getType().getBlock());
                        } catch (SchemaException e) {
                            return "The type of element " + Err.wrap(decl.getDisplayName(), Err.ELEMENT) +
                                    " in the derived type is not validly derived from the type of the corresponding element in the base type";
                        }
                    }
                } else {
                    Wildcard card = (Wildcard) edge.getTerm();
                    baseEdge = null;
                    for (Edge w : b.getWildcardEdges()) {
                        if (card.isSubset((Wildcard) w.getTerm(), compiler.getNamePool())) {
                            baseEdge = w;
                            break;
                        }
                    }
                    if (baseEdge == null) {
                        return "A wildcard in the derived type allows elements that the base type does not allow at that point";
                    }
                    if (((Wildcard) baseEdge.getTerm()).compareStrength(card) > 0) {
                        return "A wildcard in the derived type has a less strict processContents than the corresponding wildcard in the base type";
                    }
                }
                AutomatonState nextSub = edge.getTargetState();
                AutomatonState nextBase = baseEdge.getTargetState();
                if (visited.add(pairKey(nextSub, nextBase))) {
                    pending.add(new AutomatonState[]{nextSub, nextBase});
                }
            }
        }
        return null;
    }

    private static long pairKey(AutomatonState a, AutomatonState b) {
        return ((long) a.getStateNumber() << 32) | (b.getStateNumber() & 0xffffffffL);
    }

    /**
     * Output the machine as a finiteStateMachine element of the exported schema component model.
     * The states are written in order of their numbers, the initial state first.
     *
     * @param serializer the serializer
     * @throws XPathException if serialization fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("finiteStateMachine");
        for (AutomatonState state : states) {
            state.serialize(serializer);
        }
        serializer.endElement();
    }

    /**
     * Builds the nondeterministic machine for a particle, working backwards from the state that
     * follows it
     */

    private static class ParticleCompiler {

        private final SchemaCompiler compiler;
        private final FiniteStateMachine machine;

        ParticleCompiler(SchemaCompiler compiler, FiniteStateMachine machine) {
            this.compiler = compiler;
            this.machine = machine;
        }

        /**
         * Compile a particle with its occurrence limits
         *
         * @param particle       the particle
         * @param follow         the state reached once the particle has been matched
         * @param withinRepeated true if an enclosing particle is repeated, in which case no counter
         *                       may be used, since one pass of the counter could not be told apart
         *                       from the next repetition of the enclosing particle
         * @return the state in which matching of the particle starts
         */

        NonDeterminizedState compile(Particle particle, NonDeterminizedState follow, boolean withinRepeated)
                throws SchemaException {
            int min = particle.getMinOccurs();
            int max = particle.getMaxOccurs();
            if (max == 0) {
                return follow;
            }
            boolean repeated = max == Particle.UNBOUNDED || max > 1;
            if (!withinRepeated && !particle.isVulnerable() && !(particle instanceof ModelGroupParticle) &&
                    (min > COUNTING_THRESHOLD || max > COUNTING_THRESHOLD)) {
                NonDeterminizedState counted = new NonDeterminizedState(machine);
                counted.setLimits(min, max);
                addTerm(particle, counted, counted);
                counted.addLambdaTransition(follow);
                NonDeterminizedState entry = new NonDeterminizedState(machine);
                addTerm(particle, entry, counted);
                if (min == 0) {
                    entry.addLambdaTransition(follow);
                }
                return entry;
            }
            boolean inner = withinRepeated || repeated;
            NonDeterminizedState state = follow;
            if (max == Particle.UNBOUNDED) {
                NonDeterminizedState loop = new NonDeterminizedState(machine);
                loop.addLambdaTransition(single(particle, loop, inner));
                loop.addLambdaTransition(follow);
                state = loop;
            } else {
                for (int i = min; i < max; i++) {
                    NonDeterminizedState optional = new NonDeterminizedState(machine);
                    optional.addLambdaTransition(single(particle, state, inner));
                    optional.addLambdaTransition(follow);
                    state = optional;
                }
            }
            for (int i = 0; i < min; i++) {
                state = single(particle, state, inner);
            }
            return state;
        }

        /**
         * Compile one occurrence of the term of a particle
         */

        private NonDeterminizedState single(Particle particle, NonDeterminizedState follow, boolean withinRepeated)
                throws SchemaException {
            NonDeterminizedState start = new NonDeterminizedState(machine);
            if (particle instanceof ModelGroupParticle) {
                ModelGroup group = ((ModelGroupParticle) particle).getGroup();
                if (group instanceof ChoiceModelGroup) {
                    for (Particle p : group.getParticles()) {
                        start.addLambdaTransition(compile(p, follow, withinRepeated));
                    }
                } else if (group instanceof AllModelGroup) {
                    throw new SchemaException("An <xs:all> group cannot appear within the content model of another compositor");
                } else {
                    // a sequence, or a model group definition, whose particles are matched in order
                    NonDeterminizedState next = follow;
                    List<Particle> particles = group.getParticles();
                    for (int i = particles.size() - 1; i >= 0; i--) {
                        next = compile(particles.get(i), next, withinRepeated);
                    }
                    start.addLambdaTransition(next);
                }
            } else {
                addTerm(particle, start, follow);
            }
            return start;
        }

        /**
         * Add the transitions for the term of an element particle or element wildcard
         */

        private void addTerm(Particle particle, AutomatonState from, AutomatonState to) throws SchemaException {
            if (particle instanceof ElementParticle) {
                ElementDecl decl = ((ElementParticle) particle).getDeclaration();
                PreparedSchema schema = compiler.getPreparedSchema();
                Set<ElementDecl> members = new HashSet<>();
                members.add(decl);
                if (schema != null && decl.isGlobal()) {
                    members.addAll(schema.getSubstitutionGroupMembers(decl));
                }
                for (ElementDecl member : members) {
                    if (!member.isAbstract()) {
                        from.addEdge(compiler, member, particle, to);
                    }
                }
            } else if (particle instanceof ElementWildcard) {
                from.addEdge(compiler, ((ElementWildcard) particle).getWildcard(), particle, to);
            } else {
                throw new SchemaException("Unknown kind of particle " + particle.getClass().getName());
            }
        }
    }
}
