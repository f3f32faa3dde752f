package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.Term;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.jiter.ConcatenatingIterable;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.z.IntHashMap;

/**
 * The AutomatonState class realizes the classical idea of
 * a Finite State Automaton as described in many Computer Science texts: a state is nothing more than a set of
 * arcs representing the possible transitions to other states
 *
 * The representation of state-transitions in this class (often called "edges") depends on whether the
 * transitions are specific element declarations or wildcard element declarations. The two kinds of transition
 * are represented in separate data structures.
 *
 * For transitions that are specific element declarations, a large number of edges is stored in a map keyed on
 * the fingerprint of the element name.
 */

public abstract class AutomatonState implements State {


    /**
     * This is not set anywhere in this class; the constructor passes the state to the machine for
     * numbering.
     */
    int stateNumber;

    /**
     * Table to store all element transitions, indexed by element name. This will be null if there
     * are no such transitions.
     */

    // A single transition is held as an Edge, several transitions as a List. If the List
    // exceeds 20 elements, it gets converted into an IndexedEdgeList keyed on fingerprint number.

    private Iterable<Edge> specificTransitions = null;

    /**
     * This is null until the first wildcard is added, then grows by one per wildcard in order of
     * addition. That order decides which wildcard getTransition returns when several match.
     */
    protected Edge[] wildcardEdges;
    /**
     * Edges with a MaxOccursTerm are held here only, so getEdges and getWildcardEdges never return
     * them.
     */
    private Edge maxTransition;

    private boolean _isFinalState = false;

    /**
     * min == -1 means no counter is used (see requiresCounter); max == -1 means unbounded.
     */
    private int min = -1;
    private int max = -1;
    public static final Edge[] EMPTY_EDGE_ARRAY = new Edge[0];

    public AutomatonState(FiniteStateMachine machine) {
        machine.allocateStateNumber(this);
    }

    @Override
    public boolean isFinalState() {
        // A state with min >= 1 is never final on its own. Its finality then depends on a
        // CountingState reaching the minimum, e.g. min=2: false here, true in a CountingState with
        // counter 2.
        return _isFinalState && min < 1;
    }

    /**
     * Return true if the state can be final, with the proviso that it only becomes final
     * when a counter reaches the minimum value
     */

    public boolean isConditionallyFinalState() {
        return _isFinalState;
    }

    /**
     * Set whether this state is a final state
     * @param finalState true if this state is final
     */

    public void setFinalState(boolean finalState) {
        this._isFinalState = finalState;
    }

    /**
     * Get the state number. This may be used to identify states in error messages.
     *
     * @return the state number
     */

    public int getStateNumber() {
        return stateNumber;
    }

    /**
     * Add a specific transition: that is, a transition where the term of the
     * edge is an element declaration.
     *
     * @param edge      the edge to be added
     * @param compiler  the schema compiler, used to determine the schema language version
     * @throws SchemaException if the same element name is already associated with a different element declaration
     *                         or element particle in the same content model, or if (in XSD 1.0) the element
     *                         also matches a wildcard of this state
     */

    public void addSpecificTransition(Edge edge, SchemaCompiler compiler) throws SchemaException {
        // checks ambiguity and conflicting types
        ElementDecl decl = (ElementDecl) edge.getTerm();
        // The fingerprint is the key for both the linear search and the IndexedEdgeList map.
        int key = decl.getFingerprint();

        // search for this definition already in the structure, UPA constraint
        Edge existing = getSpecificTransition(key);

        // The same name with a different declaration breaks unique particle attribution. The same
        // declaration reached through two different particles is also rejected. The same
        // declaration with the same particle, or with a null particle on either side, passes and
        // is still added below.
        if (existing != null) {
            if (existing.getTerm() != decl) {
                throw new SchemaException("Ambiguous content model, element " +
                        Err.wrap(decl.getDisplayName(), Err.ELEMENT) + " appears more than once");
            } else if (existing.getParticle() != null && edge.getParticle() != null && existing.getParticle() != edge.getParticle()) {
                String message =
                    "Ambiguous content model: element particle " + Err.wrap(decl.getDisplayName(), Err.ELEMENT) + " appears in more than one place in the content model";
                String one = termParticleMessage(decl, existing.getParticle());
                String two = termParticleMessage(decl, edge.getParticle());
                // Detail is added only when the two particles are described differently, e.g. once
                // in its own right and once through a substitution group.
                if (!one.equals(two)) {
                    message += ", once " + one + ", and once " + two;
                }
                throw new SchemaException(message);
            }
        }

        // Version 10 is XSD 1.0, the only version in which an element overlapping a wildcard in
        // the same state is an error.
        if (wildcardEdges != null && compiler.getLanguageVersion() == Configuration.XSD10) {
            NamespaceUri uri = decl.getTargetNamespace();
            for (Edge wedge : wildcardEdges) {
                if (((Wildcard) wedge.getTerm()).matches(uri)) {
                    throw new SchemaException("Ambiguous content model, element " +
                                                      Err.wrap(decl.getDisplayName(), Err.ELEMENT)
                            + " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }

        // Storage grows from null to a single Edge (itself an Iterable<Edge>), then to an
        // ArrayList, then to an IndexedEdgeList. Up to 20 edges stay in the list; adding the 21st
        // switches to the map.
        if (specificTransitions == null) {
            // if there is only one name, don't use a hash table
            specificTransitions = edge;
        } else if (specificTransitions instanceof Edge) { // single child to dual child
            List<Edge> list = new ArrayList<Edge>(4);
            list.add((Edge) specificTransitions);
            list.add(edge);
            specificTransitions = list;
        } else if (specificTransitionsIsList()) {      // dual child to triple child...
            @SuppressWarnings({"unchecked"}) List<Edge> list = (List)specificTransitions;
            list.add(edge);
            if (list.size() > 20) {
                // switch to hash table if there are > 20 entries
                specificTransitions = new IndexedEdgeList(list);
            }
        } else {    // add to hashtable
            ((IndexedEdgeList) specificTransitions).getMap().put(key, edge);
        }
    }

    /**
     * Tells apart a particle naming the element itself from one reaching it through a substitution
     * group. An unresolvable particle declaration produces a message instead of an exception.
     */
    private String termParticleMessage(ElementDecl term, Particle particle) {
        try {
            if (((ElementDecl) particle.getTerm()).getFingerprint() == term.getFingerprint()) {
                return "in its own right";
            } else {
                return "as a member of the substitution group of element " +
                        Err.wrap(((ElementDecl) particle.getTerm()).getDisplayName(), Err.ELEMENT);
            }
        } catch (MissingComponentException e) {
            return "indeterminably (" + e.getMessage() + ")";
        }
    }

    /**
     * Add a wildcard transition
     *
     *
     * @param compiler the schema compiler, used to determine the schema language version
     * @param transition the edge to be added
     * @throws SchemaException if the new Wildcard overlaps with one already present in the same
     * state of the content model, or if it matches any element name declared in the same content model
     */

    public void addWildcardTransition(SchemaCompiler compiler, Edge transition) throws SchemaException {
        // The first wildcard has nothing to overlap with. The array starts empty, and the append
        // below makes it length 1.
        if (wildcardEdges == null) {
            wildcardEdges = EMPTY_EDGE_ARRAY;
        } else {
            Wildcard thiscard = (Wildcard) transition.getTerm();
            for (Edge other : wildcardEdges) {
                if (thiscard.overlaps((Wildcard) other.getTerm())) {
                    throw new SchemaException(
                            "Ambiguous content model, there are two <xs:any> wildcards that match overlapping sets of namespaces");
                }
            }
        }

        Wildcard transitionWildcard = (Wildcard) transition.getTerm();

        // This mirrors the XSD 1.0 check in addSpecificTransition, so the conflict is found
        // whichever of element or wildcard is added first.
        if (specificTransitions != null && compiler.getLanguageVersion() == Configuration.XSD10) {
            for (Edge other : iterateSpecificTransitions()) {
                if (transitionWildcard.matches(((ElementDecl)other.getTerm()).getTargetNamespace())) {
                    throw new SchemaException("Ambiguous content model, element " +
                                                      Err.wrap(((ElementDecl)other.getTerm()).getDisplayName(), Err.ELEMENT)
                            + " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }

        // add the new wildcard
        wildcardEdges = Arrays.copyOf(wildcardEdges, wildcardEdges.length + 1);
        // Appending replaces the array, so an array returned earlier by getWildcardEdges keeps its
        // old contents.
        wildcardEdges[wildcardEdges.length - 1] = transition;
    }

    /**
     * Record the maxOccurs and minOccurs in force when the state was created
     *
     * @param min the minimum number of repetitions (usually 1)
     * @param max the maximum number of repetitions (usually 1 or -1)
     */

    public void setLimits(int min, int max) {
        // Any min other than -1 makes requiresCounter true.
        this.min = min;
        this.max = max;
    }

    /**
     * Get the minimum number of repetitions
     *
     * @return the minimum number of repetitions
     */

    int getMinOccurs() {
        return min;
    }

    /**
     * Get the maximum number of repetitions
     *
     * @return the maximum number of repetitions (-1 if unlimited)
     */

    int getMaxOccurs() {
        return max;
    }

    /**
     * Ask whether this state requires a counter: that is, whether limits have been set for it
     * @return true if a counter is required
     */

    public boolean requiresCounter() {
        // Only min is tested; a state whose max is set but whose min is -1 is treated as
        // uncounted.
        return min != -1;
    }

    /**
     * Get the Edge associated with a given fingerprint (including wildcard edges)
     *
     * @param token the name code
     * @return the Edge representing the transition with this name; null if none is found
     */
    @Override
    public Edge getTransition(int token, UserComplexType type, PreparedSchema schema) {
        // Specific transitions always take priority over wildcards, whatever order they were added
        // in.
        Edge sedge = getSpecificTransition(token);
        if (sedge != null) {
            return sedge;
        } else {
            // No specific transition; look for a wildcard. If there are two that match, the first is returned.
            // The name is only constructed if there are wildcards to test against.

            Configuration config = type.getConfiguration();
            if (wildcardEdges != null && wildcardEdges.length > 0) {
                NodeName name = new CodedName(token, "", config.getNamePool());
                for (Edge wedge : wildcardEdges) {
                    if (((Wildcard) wedge.getTerm()).matches(name, true, schema, type)) {
                        return wedge;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Get a specific transition based on its fingerprint
     *
     * @param token the element name fingerprint
     * @return the corresponding edge, or null if there is none
     */

    @SuppressWarnings({"ConstantConditions"})
    private Edge getSpecificTransition(int token) {
        if (specificTransitions != null) {
            if (specificTransitions instanceof IndexedEdgeList) {
                // The map gives direct lookup; the single-edge and list forms are scanned, with at
                // most 20 edges.
                return ((IndexedEdgeList) specificTransitions).getMap().get(token);
            } else {
                for (Edge edge : specificTransitions) {
                    if (((ElementDecl)edge.getTerm()).getFingerprint() == token) {
                        return edge;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the Edge corresponding to a given ElementDecl
     *
     * @param t - the term: either an ElementDecl or a Wildcard
     * @return the edge associated with this ElementDecl if one is found, otherwise null
     */
    Edge getEdge(Term t) {
        if (t instanceof ElementDecl && specificTransitions != null) {
            Edge e = getSpecificTransition(((ElementDecl) t).getFingerprint());
            // Null is returned when the fingerprint matches but the edge belongs to a different
            // declaration object, since terms are compared by identity.
            return (e == null || (e.getTerm() != t) ? null : e);
        } else if (t instanceof Wildcard && wildcardEdges != null) {
            for (Edge wildcardEdge : wildcardEdges) {
                if (wildcardEdge.getTerm() == t) {
                    return wildcardEdge;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Add and Edge to the appropriate part of this state
     *
     * @param t - the term: either an ElementDecl or a Wildcard
     * @param p the particle
     * @param s - the target state of this transition
     * @param compiler the schema compiler
     */
    void addEdge(SchemaCompiler compiler, Term t, Particle p, AutomatonState s) throws SchemaException {
        Edge e = new Edge();
        e.setTerm(t);
        e.setParticle(p);
        e.setTargetState(s);
        // A MaxOccursTerm edge replaces any earlier onMax transition instead of being added to it.
        if (t instanceof ElementDecl) {
            addSpecificTransition(e, compiler);
        } else if (t instanceof Wildcard) {
            addWildcardTransition(compiler, e);
        } else if (t instanceof Edge.MaxOccursTerm) {
            setMaxTransition(e);
        } else {
            throw new IllegalArgumentException("Term must be an ElementDecl or Wildcard");
        }
    }

    /**
     * List the elements allowed at this position
     *
     * @return a string listing the elements that are allowed to appear next
     */

    @Override
    public String listAllowedElements() {
        List<String> allowed = new ArrayList<String>(10);
        getAllowedElements(allowed);
        // Example messages: one name gives "Expected: {uri}a"; two give "Expected one of: {uri}a,
        // {uri}b". Specific names come before wildcards.
        if (allowed.isEmpty()) {
            return "No further elements are allowed at this position";
        } else {
            StringBuilder sb = new StringBuilder(allowed.size() * 30);
            sb.append("Expected");
            if (allowed.size() > 1) {
                sb.append(" one of");
            }
            sb.append(": ");
            Iterator<String> iter = allowed.iterator();
            while (iter.hasNext()) {
                String s = iter.next();
                sb.append(s);
                if (iter.hasNext()) {
                    sb.append(", ");
                }
            }
            return sb.toString();
        }
    }

    /**
     * Get the list of element names that are allowed at this point
     *
     * @param list the list to be populated with names
     */

    private void getAllowedElements(List<String> list) {
        if (specificTransitions != null) {
            for (Edge edge : iterateSpecificTransitions()) {
                ElementDecl decl = (ElementDecl) edge.getTerm();
                // Clark names have the form {uri}local.
                String name = decl.getComponentName().getClarkName();
                list.add(name);
            }
        }
        if (wildcardEdges != null) {
            for (Edge wildcardEdge : wildcardEdges) {
                Wildcard w = (Wildcard) wildcardEdge.getTerm();
                list.add(w.toString());
            }
        }
    }

    /**
     * Iterate over the specific transitions
     *
     * @return an Iterable that returns a sequence of Edge objects
     */

    private Iterable<Edge> iterateSpecificTransitions() {
        // A single Edge and an IndexedEdgeList are both Iterable<Edge>, so they are returned as
        // they are.
        if (specificTransitions == null) {
            return Collections.emptyList();
        } else if (specificTransitions instanceof Edge) {
            return specificTransitions;
        } else if (specificTransitions instanceof IndexedEdgeList) {
            return specificTransitions;
        } else if (specificTransitionsIsList()) {
            return (List<Edge>) specificTransitions;
        } else {
            //noinspection unchecked
            return ((IntHashMap)specificTransitions).valueSet();
        }
    }

    /**
     * Ask whether there is a list of edges, rather than a hashtable, for specificTransitions
     *
     */

    private boolean specificTransitionsIsList() {
        return specificTransitions instanceof List;
    }

    /**
     * Get the list of wildcard Edges, if any. An empty array is returned if there are no
     * wildcard Edges.
     *
     * @return the wildcard Edges
     */

    @Override
    public Edge[] getWildcardEdges() {
        return wildcardEdges == null ? EMPTY_EDGE_ARRAY : wildcardEdges;
    }

    /**
     * Get a list of all the Edges leaving this state
     *
     * @return all the specific Edges, followed by the wildcard Edges
     */
    @Override
    public Iterable<Edge> getEdges() {
        // Specific edges always come before wildcard edges. The wildcard part wraps the current
        // array, so wildcards added later are not seen through an earlier result.
        if (specificTransitions == null) {
            if (wildcardEdges == null) {
                return Collections.emptyList();
            } else {
                return Arrays.asList(wildcardEdges);
            }
        } else {
            if (wildcardEdges == null) {
                return iterateSpecificTransitions();
            } else {
                return new ConcatenatingIterable<Edge>(iterateSpecificTransitions(), Arrays.asList(wildcardEdges));
            }
        }
    }

    /**
     * Diagnostic display of the finite state machine
     *
     * @param map holds a mapping from states to integers allocated to individual states
     */

    public void display(HashMap<AutomatonState, Integer> map) {
        // The header is printed only on the outermost call, when the map is still empty. Each
        // state's display number is the map size at the time it is first reached.
        if (map.isEmpty()) {
            System.err.println("====== FINITE STATE MACHINE ======");
        }
        int key = map.size();
        map.put(this, key);
        for (Edge edge : getEdges()) {
            String symbol;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl decl = (ElementDecl) edge.getTerm();
                symbol = decl.getDisplayName();
            } else {
                Wildcard card = (Wildcard) edge.getTerm();
                symbol = card.toString();
            }
            AutomatonState target = edge.getTargetState();
            // An unseen target is numbered with the current map size, and the recursive call
            // stores it under that same number, e.g. 0 a -> 1, then the target is put as 1.
            // Putting each state before walking its edges stops cycles from recursing forever.
            int endKey = map.getOrDefault(target, Integer.MIN_VALUE);
            if (endKey == Integer.MIN_VALUE) {
                endKey = map.size();
                System.err.println(key + " " + symbol + " -> " + endKey + finalMarker(target));
                target.display(map);
            } else {
                System.err.println(key + " " + symbol + " -> " + endKey + finalMarker(target));
            }
        }
    }

    private static String finalMarker(AutomatonState state) {
    	String finalFlag = "";
    	if (state.isFinalState()) {
    		finalFlag = "(F)";
    	} else if (state.isConditionallyFinalState()) {
    		finalFlag = "(F?)";
    	}
        return finalFlag;
    }

    /**
     * Display the state and its transitions
     *
     * @param err the logger to which the output is written
     */

    public void displayState(Logger err) {
        // This uses the machine's state numbers, unlike display, which numbers states in the order
        // they are visited.
        err.info("State " + stateNumber + finalMarker(this));
        displayLambdaTransitions();
        for (Edge edge : getEdges()) {
            String symbol;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl decl = (ElementDecl) edge.getTerm();
                symbol = decl.getDisplayName();
            } else {
                Wildcard card = (Wildcard) edge.getTerm();
                symbol = card.toString();
            }

            String counting = "";
            AutomatonState target = edge.getTargetState();
            // Limits are shown only on edges that loop back to this state, the transitions the
            // counter applies to.
            if (requiresCounter() && target == this) {
                counting = " (min=" + getMinOccurs() + ", max=" + getMaxOccurs() + ")";
            }
            err.info("    " + symbol + counting + " -> " + target.stateNumber + finalMarker(target));
        }
        if (maxTransition != null) {
            AutomatonState target = maxTransition.getTargetState();
            err.info("    onMax -> " + target.getStateNumber() + finalMarker(target));
        }
    }

    /**
     * If the state has lambda (epsilon) transitions, display them. This method does nothing
     * here and may be overridden by subclasses
     */

    public void displayLambdaTransitions() {
    }

    /**
     * Set the onMax transition of the state (the transition to take when maxOccurs counter is reached)
     *
     * @param edge the transition to take when maxOccurs is reached
     */

    public void setMaxTransition(Edge edge) {
        maxTransition = edge;
    }

    /**
     * Get the onMax transition, if any
     *
     * @return the edge to be used if the maxOccurs count is reached, or null if there is no such edge
     */

    public Edge getMaxTransition() {
        return maxTransition;
    }

    /**
     * Serialize the state (for diagnostics)
     *
     * @param serializer the serializer to which the state is written
     * @throws XPathException if serialization fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("state");
        serializer.emitAttribute("nr", "" + stateNumber);
        // This emits the raw flag, not isFinalState; the minOccurs attribute below carries the
        // condition.
        if (this._isFinalState) {
            serializer.emitAttribute("final", "true");
        }

        if (requiresCounter()) {
            serializer.emitAttribute("minOccurs", ""+getMinOccurs());
            serializer.emitAttribute("maxOccurs", (getMaxOccurs() == Particle.UNBOUNDED ? "unbounded" : ""+getMaxOccurs()));
            if (maxTransition != null) {
                serializer.emitAttribute("afterMax", "" + maxTransition.getTargetState().getStateNumber());
            }
        }

        for (Edge edge : iterateSpecificTransitions()) {
            edge.serialize(serializer);
        }

        if (wildcardEdges != null) {
            for (Edge edge : wildcardEdges) {
                edge.serialize(serializer);
            }
        }
        serializer.endElement();
    }

    /**
     * A lookup table keyed on element fingerprint. If several edges share a fingerprint, the last
     * one put replaces the earlier ones.
     */
    private static class IndexedEdgeList implements Iterable<Edge> {

        private final IntHashMap<Edge> map = new IntHashMap<Edge>();

        public IndexedEdgeList(Iterable<Edge> existing) {
            for (Edge edge : existing) {
                map.put(((ElementDecl)edge.getTerm()).getFingerprint(), edge);
            }
        }

        public IntHashMap<Edge> getMap() {
            return map;
        }

        @Override
        public Iterator<Edge> iterator() {
            return map.valueIterator();
        }
    }


}
