package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;

/**
 * The Wildcard class represents an XML Schema Wildcard. XML Schema wildcards are always built using
 * the all of the following: whether they can match a name in any namespace or not; if not, the set
 * of namespaces from which names may be taken; the processing contents (strict, lax, or skip),
 * which governs whether acceptable names must match an element or attribute declaration or not; and
 * the disallowedNames property which disallows certain names.
 */

public class Wildcard extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent, Term {

    /**
     * Both sets null means ##any. Only one of the two is expected to be in use; where both are
     * set, the matching methods let allowedNamespaces decide.
     */
    private Set<NamespaceUri> allowedNamespaces = null; // Set of namespaces allowed, or null if ##any
    private Set<NamespaceUri> disallowedNamespaces = null; // Set of namespaces disallowed, or null
    private String processContents = "strict"; // "lax", "skip", or "strict"
    private boolean disallowsDefinedNames = false; // if notQName='##defined'
    private boolean disallowsDefinedSiblings = false; // if notQName='##definedSibling'
    /**
     * Null means no names are explicitly excluded. The values are fingerprints in the
     * configuration's NamePool.
     */
    private IntSet disallowedQNames;   // Set of fingerprints of disallowed names

    /**
     * Constructor
     *
     * @param config Saxon configuration object
     */

    public Wildcard(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    /**
     * Ask whether a component is inexpressible
     * @return true if the component is inexpressible, that is, if it cannot be represented in XPath
     */
    public boolean isInexpressible() {
        // Wildcards are always treated as expressible.
        return false;
    }

    /**
     * Ask whether the wildcard allows names from any namespace
     *
     * @return true if there are no namespace restrictions for this wildcard
     */

    public final boolean allowsAny() {
        // True only when neither namespace set exists. An empty allowed set does not count as
        // "any".
        return allowedNamespaces == null && disallowedNamespaces == null;
    }

    /**
     * Indicate that no namespaces are allowed
     */

    public void setNoNamespacesAllowed() {
        // Replaces any existing allowed set with an empty one, so the wildcard matches no
        // namespace until addAllowedNamespace is called.
        allowedNamespaces = new HashSet<>(3);
    }

    /**
     * Add a namespace to the set of allowed namespaces
     *
     * @param namespace the namespace to be added
     */

    public void addAllowedNamespace(NamespaceUri namespace) {
        // The first allowed namespace switches the wildcard from ##any to an enumeration.
        if (allowedNamespaces == null) {
            allowedNamespaces = new HashSet<>(3);
        }
        allowedNamespaces.add(namespace);
    }

    /**
     * Add a namespace to the set of disallowed namespaces
     *
     * @param namespace the namespace to be added
     */

    public void addDisallowedNamespace(NamespaceUri namespace) {
        // The first excluded namespace switches the wildcard to the "not" form. It has no effect
        // on matching while an allowed set exists.
        if (disallowedNamespaces == null) {
            disallowedNamespaces = new HashSet<>(3);
        }
        disallowedNamespaces.add(namespace);
    }

    public Set<NamespaceUri> getDisallowedNamespaces() {
        return disallowedNamespaces;
    }

    /**
     * Determine whether this wildcard matches a given namespace
     *
     * @param uri the namespace URI to be tested
     * @return true if the namespace matches the wildcard
     */

    public boolean matches(NamespaceUri uri) {
        // Same namespace rule as the last step of the name-based matches method: an allowed set,
        // if present, takes precedence over any excluded set.
        if (allowedNamespaces != null) {
            return allowedNamespaces.contains(uri);
        } else {
            return disallowedNamespaces == null || !disallowedNamespaces.contains(uri);
        }
    }

    /**
     * Determine whether this wildcard matches a given name
     *
     * @param name        the name to be tested, as a StructuredQName
     * @param isElement   true if this is an element wildcard, false if it is an attribute wildcard
     * @param schema      the schema for which the wildcard matching is being done
     * @param parentType  the complex type containing the wildcard, or null if this is a non-local
     *                    wildcard
     * @return true if the name matches the wildcard
     */

    public boolean matches(StructuredQName name, boolean isElement, Schema schema, UserComplexType parentType) {
        // Callers must pass a PreparedSchema, otherwise this cast throws ClassCastException.
        PreparedSchema ps = (PreparedSchema)schema;
        NodeName nn = new FingerprintedQName(name, ps.getNamePool());
        return matches(nn, isElement, ps, parentType);
    }

    /**
     * Determine whether this wildcard matches a given fingerprint
     *
     * @param fingerprint the fingerprint of the name to be tested
     * @param isElement   true if this is an element wildcard, false if it is an attribute wildcard
     * @param schema      the schema for which the wildcard matching is being done
     * @param parentType  the complex type containing the wildcard, or null if this is a non-local
     *                    wildcard
     * @return true if the name matches the wildcard
     */

    public boolean matches(int fingerprint, boolean isElement, Schema schema, UserComplexType parentType) {
        PreparedSchema ps = (PreparedSchema)schema;
        // The prefix is given as empty because matching uses only the fingerprint and namespace,
        // never the prefix.
        NodeName nn = new CodedName(fingerprint, "", ps.getNamePool());
        return matches(nn, isElement, ps, parentType);
    }

    /**
     * Determine whether this wildcard matches a given name
     *
     * @param name        the name to be tested
     * @param isElement   true if this is an element wildcard, false if it is an attribute wildcard
     * @param schema      the schema for which the wildcard matching is being done
     * @param parentType  the complex type containing the wildcard, or null if this is a non-local
     *                    wildcard
     * @return true if the name matches the wildcard
     */

    public boolean matches(NodeName name, boolean isElement, Schema schema, UserComplexType parentType) {
        // The value -1 is a placeholder until the name's fingerprint is obtained below. The
        // fingerprint is only obtained when there are explicit exclusions to check against.
        int fingerprint = -1;
        PreparedSchema ps = (PreparedSchema)schema;
        NamePool namePool = ps.getNamePool();

        // a copy of the code in reasonForNonMatch, but operating on fingerprint values
        if (disallowedQNames != null && disallowedQNames.contains(fingerprint)) {
            return false;
        }

        if (disallowedQNames != null) {
            fingerprint = name.obtainFingerprint(namePool);
            if (disallowedQNames.contains(fingerprint)) {
                return false;
            }
        }

        // Checks run in this order: explicit names, then ##defined, then ##definedSibling, then
        // the namespace constraint. reasonForNonMatch follows the same order, so the reason it
        // gives matches the first check that fails here.
        if (disallowsDefinedNames) {
            if (isDefined(schema, isElement, name)) {
                return false;
            }
        }

        // The set of sibling names is rebuilt on every call. Without a parent type there are no
        // siblings, and ##definedSibling has no effect.
        if (parentType != null && disallowsDefinedSiblings) {
            IntHashSet siblings = new IntHashSet();
            try {
                parentType.gatherAllPermittedChildren(schema, siblings, true);
            } catch (SchemaException e) {
                // This method declares no checked exceptions, so a failure while collecting
                // siblings is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            if (siblings.contains(name.getFingerprint())) {
                return false;
            }
        }

        // When both an allowed set and an excluded set are present, the allowed set decides and
        // the excluded set is ignored.
        if (allowedNamespaces != null) {
            return allowedNamespaces.contains(name.getNamespaceUri());
        } else {
            return disallowedNamespaces == null || !disallowedNamespaces.contains(name.getNamespaceUri());
        }
    }

    /**
     * Only global declarations count as defined here. Element names are looked up among element
     * declarations, and attribute names among attribute declarations.
     */
    private boolean isDefined(Schema schema, boolean isElement, NodeName name) {
        if (isElement) {
            return schema.getElementDecl(name.getStructuredQName()) != null;
        } else {
            return schema.getAttributeDecl(name.getStructuredQName()) != null;
        }
    }

    /**
     * Determine whether this wildcard matches a given name, if it does not, return a related explanation.
     *
     * @param nn
     * @param isElement
     * @param schema
     * @param parentType
     * @return if it matches, null. Otherwise, a reason why not.
     */

    public String reasonForNonMatch(NodeName nn, boolean isElement, PreparedSchema schema, UserComplexType parentType) {
        // Returns null when the name matches. Each message ends with a space so it can be appended
        // to other text.
        int fingerprint = nn.obtainFingerprint(schema.getNamePool());
        if (disallowedQNames != null && disallowedQNames.contains(fingerprint)) {
            return "The name is in the list of disallowed QNames for the wildcard. ";
        }

        if (disallowsDefinedNames) {
            if (isDefined(schema, isElement, nn)) {
                return "There is a global " + (isElement ? "element" : "attribute") +
                        " declaration for the name, and the wildcard specifies notQName='##defined'. ";
            }
        }

        // Sibling membership uses the name's existing fingerprint, while the explicit-name check
        // above obtains one from the pool.
        if (parentType != null && disallowsDefinedSiblings) {
            IntHashSet siblings = new IntHashSet();
            try {
                parentType.gatherAllPermittedChildren(schema, siblings, true);
            } catch (SchemaException e) {
                throw new IllegalStateException(e);
            }
            if (siblings.contains(nn.getFingerprint())) {
                return "The wildcard disallows defined siblings, and the name is a permitted sibling. ";
            }
        }

        final NamespaceUri uri = nn.getNamespaceUri();
        if (allowedNamespaces != null) {
            if (allowedNamespaces.contains(uri)) {
                return null;
            } else {
                return "The name is not in one of the permitted namespaces for the wildcard. ";
            }
        } else {
            if (disallowedNamespaces != null && disallowedNamespaces.contains(uri)) {
                return "The name is in " +
                        (disallowedNamespaces.size() == 1 ? "the disallowed namespace" : "one of the disallowed namespaces") +
                        " for the wildcard. ";
            } else {
                return null;
            }
        }
    }

    /**
     * Determine whether this wildcard disallows a given fingerprint explicitly
     *
     * @param fingerprint the fingerprint of the name to be tested
     * @return true if the name is disallowed by this wildcard
     */

    public boolean disallowsQName(int fingerprint) {
        return disallowedQNames != null && disallowedQNames.contains(fingerprint);
    }

    /**
     * Get the allowed namespaces in an enumerated namespace constraint
     *
     * @return a set of namespace URIs appearing in the namespace constraint. Return null
     *         if the constraint is any, or if it is a negative (not) constraint.
     */

    public Set<NamespaceUri> getAllowedNamespaces() {
        return allowedNamespaces;
    }

    /**
     * Get the processContents="lax|skip|strict" property
     *
     * @return the value of the process contents property
     */

    public String getProcessContents() {
        return processContents;
    }

    /**
     * Set the processContents="lax|skip|strict" property
     *
     * @param process the value of the process contents property
     */

    public void setProcessContents(String process) {
        processContents = process;
    }

    /**
     * Set that the wildcard disallows names which are defined in a global element/attribute declaration
     * in the schema (notQName= '##defined')
     *
     * @param disallow true if defined names are to be disallowed
     */

    public void setDisallowDefinedNames(boolean disallow) {
        disallowsDefinedNames = disallow;
    }

    /**
     * Get the disallowDefinedNames flag
     *
     * @return true if names that are defined on the basis of global declarations are disallowed
     */

    public boolean isDisallowDefinedNames() {
        return disallowsDefinedNames;
    }

    /**
     * Set that the wildcard disallows names which are defined as permitted children in the parent content
     * model (notQName= '##definedSibling')
     *
     * @param disallow true if names that are locally required as siblings are to be disallowed
     */

    public void setDisallowDefinedSiblings(boolean disallow) {
        disallowsDefinedSiblings = disallow;
    }

    /**
     * Get the disallowDefinedSiblings flag
     *
     * @return true if names that are defined as permitted children in the content model are disallowed
     */

    public boolean isDisallowDefinedSiblings() {
        return disallowsDefinedSiblings;
    }

    /**
     * Add a fingerprint of a name which this wildcard disallows
     *
     * @param fingerprint identifies a name which is disallowed
     */

    public void addDisallowedQName(int fingerprint) {
        if (disallowedQNames == null) {
            disallowedQNames = new IntHashSet(10);
        }

        disallowedQNames.add(fingerprint);
    }

    public boolean isDisallowedQName(int fingerprint) {
        return disallowedQNames != null && disallowedQNames.contains(fingerprint);
    }

    /**
     * Check that the wildcard is valid in the context of the schema
     *
     * @param compiler the compiler
     * @return true if the object is valid
     */
    @Override
    public boolean validate(SchemaCompiler compiler) {
        // A wildcard needs no schema-level checks, so validation always succeeds.
        return true;
    }

    /**
     * Get a string representation, for diagnostics
     */

    @Override
    public String toString() {
        StringBuilder fsb = new StringBuilder(64);
        // The "not" form is reported before the enumeration, so a wildcard holding both sets
        // prints as "not".
        if (disallowedNamespaces != null) {
            fsb.append("not{");
            appendNamespaces(disallowedNamespaces, fsb);
            fsb.append("}");
        } else if (allowedNamespaces != null) {
            fsb.append("anyOf{");
            appendNamespaces(allowedNamespaces, fsb);
            fsb.append("}");
        } else {
            fsb.append("any");
        }
        // When defined siblings are excluded, the count of specific names is not reported.
        if (disallowsDefinedSiblings && disallowedQNames != null) {
            fsb.append(" except defined siblings and other specific names");
        } else if (disallowsDefinedSiblings) {
            fsb.append(" except defined siblings");
        } else if (disallowedQNames != null) {
            int nr = disallowedQNames.size();
            if (nr == 1) {
                fsb.append(" except one specific name");
            } else {
                fsb.append(" except " + nr + " specific names");
            }
        }
        return fsb.toString();
    }

    private void appendNamespaces(Set<NamespaceUri> namespaces, StringBuilder sb) {
        if (namespaces == null) {
            return;
        }
        Iterator<NamespaceUri> iter = namespaces.iterator();
        boolean first = true;
        while (iter.hasNext()) {
            if (first) {
                first = false;
            } else {
                sb.append(' ');
            }
            NamespaceUri s = iter.next();
            // The empty namespace URI, meaning no namespace, is written as ##local.
            sb.append(s.isEmpty() ? "##local" : s);
        }
    }

    private String listOfNamespaces(Set<NamespaceUri> namespaces) {
        if (namespaces == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(64);
        appendNamespaces(namespaces, sb);
        return sb.toString();
    }

    /**
     * Test whether this wildcard is a subset of another wildcard, that is, whether every name allowed
     * by this wildcard is also allowed by the other wildcard
     *
     * @param sup the other wildcard
     * @return true if every name that matches against this wildcard also matches against the other
     *         wildcard
     */

    public boolean isSubset(Wildcard sup, NamePool pool) {
        if (!isNamespaceSubset(sup)) {
            return false;
        }
        // A name that sup excludes explicitly is still admitted by this wildcard when this
        // wildcard's namespaces include its namespace and this wildcard does not also exclude the
        // name. Any such name breaks the subset relation.
        if (sup.disallowedQNames != null) {
            IntIterator it = sup.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                final NamespaceUri uri = pool.getURI(fp);
                if (matches(uri) && !disallowsQName(fp)) {
                    return false;
                }
            }
        }
        // If sup rejects globally defined names, this wildcard must reject them too, or it would
        // admit a name that sup refuses.
        if (sup.disallowsDefinedNames && !disallowsDefinedNames) {
            return false;
        }

        //todo defined siblings

        return true;
    }

    private boolean isNamespaceSubset(Wildcard sup) {
        // The cases go from most to least general. Once sup is known not to be ##any, each branch
        // pairs one form of this wildcard with one form of sup, and the final branch is the only
        // case left: this is a "not" and sup is an enumeration.
        if (sup.allowedNamespaces == null && sup.disallowedNamespaces == null) {
            // sup is ##any
            return true;
        } else if (sup.allowedNamespaces != null && allowedNamespaces != null) {
            // both are enumerations
            return sup.allowedNamespaces.containsAll(allowedNamespaces);
        } else if (allowedNamespaces != null && sup.disallowedNamespaces != null) {
            // this is an enumeration, sup is a "not"
            return Collections.disjoint(allowedNamespaces, sup.disallowedNamespaces);
        } else if (sup.disallowedNamespaces != null && disallowedNamespaces != null) {
            // both are "not"
            return disallowedNamespaces.containsAll(sup.disallowedNamespaces);
        } else {
            // sup is enumeration, this is "not"
            return false;
        }
    }

    /**
     * Test if the namespaces allowed by this wildcard overlap those of another wildcard,
     * that is, if there is at least one namespace that is allowed by both wildcards
     *
     * @param other the other wildcard
     * @return true if some namespace is allowed by both wildcards
     */

    public boolean overlaps(Wildcard other) {
        if (allowedNamespaces == null && disallowedNamespaces == null) {
            return true;
        } else if (other.allowedNamespaces == null && other.disallowedNamespaces == null) {
            return true;
        } else if (disallowedNamespaces != null && other.disallowedNamespaces != null) {
            // Each "not" form excludes only a finite set of namespaces, so two of them always
            // leave some namespace in common.
            return true;
        } else if (disallowedNamespaces != null) {
            // this must be a "not", other is enumeration
            return !disallowedNamespaces.containsAll(other.allowedNamespaces);
        } else if (other.disallowedNamespaces != null) {
            return !other.disallowedNamespaces.containsAll(allowedNamespaces);
        } else if (allowedNamespaces != null && other.allowedNamespaces != null) {
            // both are enumerations
            return !Collections.disjoint(allowedNamespaces, other.allowedNamespaces);
        } else {
            return true;
        }
    }

    /**
     * Test that one processContents value is no stronger than another
     *
     * @param contents1 the first value
     * @param contents2 the second value
     * @return true if the first value is no stronger than the second
     */

    public static boolean isNotStronger(String contents1, String contents2) {
        // Positions in this string rank the values: "skip" is at 0, "lax" at 5 and "strict" at 9,
        // so isNotStronger("lax", "strict") compares 5 <= 9 and returns true. A value not found
        // gives -1, which ranks below "skip".
        String ranking = "skip lax strict";
        int r1 = ranking.indexOf(contents1);
        int r2 = ranking.indexOf(contents2);
        return r1 <= r2;
    }

    /**
     * Compare this wildcard to another, and determine which is the stronger
     *
     * @param other the other wildcard
     * @return negative value if the other wildcard is stronger, 0 if they are equally strong,
     *         or a positive value if this wildcard is stronger
     */

    public int compareStrength(Wildcard other) {
        // Uses the same ranking string as isNotStronger. For example, "strict" (9) against "skip"
        // (0) gives a positive result, and equal values give 0.
        String ranking = "skip lax strict";
        int r1 = ranking.indexOf(processContents);
        int r2 = ranking.indexOf(other.processContents);
        return Integer.compare(r1, r2);
    }

    /**
     * Form the intersection of two wildcards.
     *
     * @param first  the first wildcard operand
     * @param second the second wildcard operand
     * @param pool the NamePool used to find the namespaces of disallowed names
     * @return result the resulting wildcard intersection.
     */

    public static Wildcard makeIntersection(Wildcard first, Wildcard second, NamePool pool) {

        // Disallowed names are held as fingerprints and compared directly across operands, so both
        // wildcards must share one configuration.
        if (first.getConfiguration() != second.getConfiguration()) {
            throw new IllegalArgumentException("Cannot combine wildcards from different configurations");
        }

        Set<NamespaceUri> allowed1 = first.getAllowedNamespaces();
        Set<NamespaceUri> allowed2 = second.getAllowedNamespaces();
        Set<NamespaceUri> disallowed1 = first.getDisallowedNamespaces();
        Set<NamespaceUri> disallowed2 = second.getDisallowedNamespaces();
        Wildcard result = new Wildcard(first.getConfiguration());

        // The result always takes processContents and location from the first operand. The second
        // operand's processContents is ignored.
        result.setProcessContents(first.getProcessContents());
        result.setLocator(first);

        if (allowed1 != null && allowed2 != null) {

            // both are enumerations
            result.allowedNamespaces = intersection(allowed1, allowed2);

        } else if (disallowed1 != null && disallowed2 != null) {

            // both are "not"
            result.disallowedNamespaces = union(disallowed1, disallowed2);

        } else {

            // all remaining cases are (constraint1 ∩ constraint2) == (constraint2 ∩ constraint1)
            if (allowed1 == null && disallowed1 == null) {

                // constraint1 is ##any, so result is constraint2
                result.allowedNamespaces = allowed2;
                // The result keeps a reference to the operand's own set rather than a copy, so
                // later additions through the result's add methods also change that operand.
                result.disallowedNamespaces = disallowed2;

            } else if (allowed2 == null && disallowed2 == null) {

                // constraint2 is ##any, so result is constraint1
                result.allowedNamespaces = allowed1;
                result.disallowedNamespaces = disallowed1;

            } else if (allowed1 != null && disallowed2 != null) {

                // Enum A ∩ Exc B => Enum {A - B}
                result.allowedNamespaces = difference(allowed1, disallowed2);

            } else if (allowed2 != null && disallowed1 != null) {

                // Enum B ∩ Exc A => Enum {B - A}
                result.allowedNamespaces = difference(allowed2, disallowed1);

            } else {
                // Reached only when neither operand has any namespace set while the checks above
                // found at least one set present, which a wildcard built by these methods cannot
                // produce.
                throw new IllegalStateException("Invalid wildcard");
            }
        }

        // An empty exclusion set means the same as ##any, so it is stored as null. allowsAny() and
        // the serialized "constraint" attribute both depend on that. An empty allowed set is kept,
        // because it means that no namespace matches.
        if (result.disallowedNamespaces != null && result.disallowedNamespaces.isEmpty()) {
            result.disallowedNamespaces = null;
        }

        // Add any names explicitly disallowed by either operand whose namespace
        // is matched by the other operand
        if (first.disallowedQNames != null) {
            IntIterator it = first.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                final NamespaceUri uri = pool.getURI(fp);
                if (second.matches(uri)) {
                    result.addDisallowedQName(fp);
                }
            }
        }
        if (second.disallowedQNames != null) {
            IntIterator it = second.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                final NamespaceUri uri = pool.getURI(fp);
                if (first.matches(uri)) {
                    result.addDisallowedQName(fp);
                }
            }
        }

        // An intersection admits only names that both operands admit, so a ##defined restriction
        // on either operand carries over.
        if (first.disallowsDefinedNames || second.disallowsDefinedNames) {
            result.disallowsDefinedNames = true;
        }

        return result;
    }

    public static Wildcard makeUnion(Wildcard first, Wildcard second, NamePool pool) {

        if (first.getConfiguration() != second.getConfiguration()) {
            throw new IllegalArgumentException("Cannot combine wildcards from different configurations");
        }

        Set<NamespaceUri> allowed1 = first.getAllowedNamespaces();
        Set<NamespaceUri> allowed2 = second.getAllowedNamespaces();
        Set<NamespaceUri> disallowed1 = first.getDisallowedNamespaces();
        Set<NamespaceUri> disallowed2 = second.getDisallowedNamespaces();
        Wildcard result = new Wildcard(first.getConfiguration());

        // The constructor has already set the configuration, so this call sets the same value
        // again.
        result.setConfiguration(first.getConfiguration());

        result.setProcessContents(first.getProcessContents());
        result.setLocator(first);

        if (allowed1 != null && allowed2 != null) {
            result.allowedNamespaces = union(allowed1, allowed2);
        } else if (disallowed1 != null && disallowed2 != null) {
            result.disallowedNamespaces = intersection(disallowed1, disallowed2);
        } else {
            // all remaining cases are (constraint1 ∪ constraint2) == (constraint2 ∪ constraint1)

            if (allowed1 == null && disallowed1 == null) {
                // constraint1 is ##any, so result is ##any
                result.allowedNamespaces = null;
                result.disallowedNamespaces = null;
            } else if (allowed2 == null && disallowed2 == null) {
                // constraint2 is ##any, so result is ##any
                result.allowedNamespaces = null;
                result.disallowedNamespaces = null;
            } else if (allowed1 != null && disallowed2 != null) {
                // Enum A ∪ Exc B => Exc {B - A}
                result.disallowedNamespaces = difference(disallowed2, allowed1);
            } else if (allowed2 != null && disallowed1 != null) {
                // Enum B ∪ Exc A => Exc {A - B}
                result.disallowedNamespaces = difference(disallowed1, allowed2);
            } else {
                throw new IllegalStateException("Invalid wildcard");
            }
        }

        // An exclusion list that becomes empty, for example when every excluded namespace is in
        // the other operand's enumeration, leaves the form ##any, which is stored as null.
        if (result.disallowedNamespaces != null && result.disallowedNamespaces.isEmpty()) {
            result.disallowedNamespaces = null;
        }

        // In a union, a name stays excluded only if the other operand would also refuse it, either
        // by namespace or by its own explicit exclusion. For example, if first excludes {u}x and
        // second allows all of namespace u, then {u}x is admitted.
        if (first.disallowedQNames != null) {
            IntIterator it = first.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                final NamespaceUri uri = pool.getURI(fp);
                if (!second.matches(uri) || second.disallowsQName(fp)) {
                    result.addDisallowedQName(fp);
                }
            }
        }

        if (second.disallowedQNames != null) {
            IntIterator it = second.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                final NamespaceUri uri = pool.getURI(fp);
                if (!first.matches(uri) || first.disallowsQName(fp)) {
                    result.addDisallowedQName(fp);
                }
            }
        }

        // A union admits a name if either operand does, so ##defined carries over only when both
        // operands impose it.
        if (first.disallowsDefinedNames && second.disallowsDefinedNames) {
            result.disallowsDefinedNames = true;
        }

        return result;
    }

    private static Set<NamespaceUri> union(Set<NamespaceUri> a, Set<NamespaceUri> b) {
        Set<NamespaceUri> result = new HashSet<>(a.size() + b.size());
        result.addAll(a);
        result.addAll(b);
        return result;
    }

    private static Set<NamespaceUri> intersection(Set<NamespaceUri> a, Set<NamespaceUri> b) {
        Set<NamespaceUri> result = new HashSet<>();
        for (NamespaceUri s : a) {
            if (b.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    private static Set<NamespaceUri> difference(Set<NamespaceUri> a, Set<NamespaceUri> b) {
        Set<NamespaceUri> result = new HashSet<>();
        for (NamespaceUri s : a) {
            if (!b.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Serialize the component to the schema model serializer
     *
     * @param serializer
     */
    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("wildcard");
        // The second argument of getId is true, which lets the serializer assign an id to this
        // component.
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializer.emitAttribute("processContents", getProcessContents());
        if (allowedNamespaces == null) {
            if (disallowedNamespaces == null) {
                serializer.emitAttribute("constraint", "any");
            } else {
                serializer.emitAttribute("constraint", "not");
                serializer.emitAttribute("namespaces", listOfNamespaces(disallowedNamespaces));
            }
        } else {
            serializer.emitAttribute("constraint", "enumeration");
            serializer.emitAttribute("namespaces", listOfNamespaces(allowedNamespaces));
        }
        StringBuilder disallowedNames = new StringBuilder(100);
        if (disallowsDefinedNames) {
            // Tokens are joined with a trailing space. The final space is removed below, so an
            // empty list emits no notQName attribute at all.
            disallowedNames.append("##defined ");
        }
        if (disallowsDefinedSiblings) {
            disallowedNames.append("##definedSibling ");
        }
        if (disallowedQNames != null && !disallowedQNames.isEmpty()) {
            NamePool pool = getConfiguration().getNamePool();
            IntIterator intit = disallowedQNames.iterator();
            while (intit.hasNext()) {
                final int qName = intit.next();
                // Explicit names are written in Clark notation, {uri}local, so no prefix bindings
                // are needed.
                String name = pool.getClarkName(qName);
                disallowedNames.append(name);
                disallowedNames.append(' ');
            }

        }
        if (disallowedNames.length() > 0) {
            // Removes the single trailing space left by the last token.
            disallowedNames.setLength(disallowedNames.length() - 1);
            serializer.emitAttribute("notQName", disallowedNames.toString());
        }
        serializer.endElement();
    }

    private final static StringValue SV_WILDCARD = new StringValue(Latin1.of("Wildcard"));
    private final static StringValue SV_NAMESPACE_CONSTRAINT = new StringValue(Latin1.of("Namespace Constraint"));
    private final static StringValue SV_ANY = new StringValue(Latin1.of("any"));
    private final static StringValue SV_ENUMERATION = new StringValue(Latin1.of("enumeration"));
    private final static StringValue SV_NOT = new StringValue(Latin1.of("not"));
    private final static StringValue SV_DEFINED = new StringValue(Latin1.of("defined"));
    private final static StringValue SV_DEFINED_SIBLINGS = new StringValue(Latin1.of("definedSiblings"));

    @Override
    public FunctionItem getComponentAsFunction() {
        Wildcard thisWildcard = this;
        // The returned accessor answers component-model property names. Any key it does not
        // recognise yields an empty sequence.
        return accessorFunction(arg -> {
            String key = arg.head().getStringValue();
            Sequence sequence;
            switch (key) {
                case "class":
                    sequence = SV_WILDCARD;
                    break;
                case "implementation":
                    sequence = new ObjectValue<>(thisWildcard);
                    break;
                case "namespace constraint":
                    sequence = accessorFunction(arg1 -> {
                        String key1 = arg1.head().getStringValue();
                        switch (key1) {
                            case "class":
                                return SV_NAMESPACE_CONSTRAINT;
                            case "variety":
                                // The variety comes from allowsAny() and allowedNamespaces, so
                                // "not" is reported whenever an exclusion set exists without an
                                // allowed set.
                                if (allowsAny()) {
                                    return SV_ANY;
                                } else if (allowedNamespaces != null) {
                                    return SV_ENUMERATION;
                                } else {
                                    return SV_NOT;
                                }
                            case "namespaces": {
                                if (allowsAny()) {
                                    return EmptySequence.INSTANCE;
                                }
                                // For the "not" variety this lists the excluded namespaces, not
                                // the allowed ones.
                                Set<NamespaceUri> namespaces = allowedNamespaces != null ?
                                        allowedNamespaces : disallowedNamespaces;
                                List<AtomicValue> uriList = new ArrayList<>(namespaces.size());
                                for (NamespaceUri ns : namespaces) {
                                    uriList.add(new AnyURIValue(ns.toUnicodeString()));
                                }
                                return new AtomicArray(uriList);
                            }
                            case "disallowed names": {
                                List<AtomicValue> disallowedList = new ArrayList<>();
                                if (disallowsDefinedNames) {
                                    disallowedList.add(SV_DEFINED);
                                }
                                if (disallowsDefinedSiblings) {
                                    disallowedList.add(SV_DEFINED_SIBLINGS);
                                }
                                if (disallowedQNames != null) {
                                    NamePool pool = getConfiguration().getNamePool();
                                    IntIterator iter = disallowedQNames.iterator();
                                    while (iter.hasNext()) {
                                        final int fp = iter.next();
                                        NamespaceUri uri = pool.getURI(fp);
                                        String local = pool.getLocalName(fp);
                                        // Each disallowed name is rebuilt from the pool with an
                                        // empty prefix, since fingerprints do not record one.
                                        QNameValue value = new QNameValue("", uri, local);
                                        disallowedList.add(value);
                                    }
                                }
                                return new AtomicArray(disallowedList);
                            }
                        }
                        return EmptySequence.INSTANCE;
                    });
                    break;
                case "process contents":
                    sequence = new StringValue(getProcessContents());
                    break;
                default:
                    sequence = EmptySequence.INSTANCE;
                    break;
            }
            return sequence;
        });
    }

}
