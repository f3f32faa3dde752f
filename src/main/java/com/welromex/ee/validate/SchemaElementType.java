package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.PreparedSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.UnionQNameTest;
import net.sf.saxon.pattern.qname.QNameTest;
import net.sf.saxon.pattern.qname.SpecificQNameTest;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Subsumption;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.gnode.SchemaNodeTest;
import net.sf.saxon.type.gnode.XNodeType;
import net.sf.saxon.z.IntHashMap;

public class SchemaElementType extends XNodeType implements SchemaNodeTest {

    private final PreparedSchema schema;
    private final ElementDecl head;  // Head element of the substitution group

    // The non-abstract members of the substitution group in a form that allows us to find the
    // actual declaration given the name or the name fingerprint.

    private final IntHashMap<ElementDecl> groupByFingerprint;
    private final HashMap<NodeName, ElementDecl> groupByName;

    /**
     * Construct an element type
     *
     * @param schema  the schema
     * @param element the head element declaration that forms the root of the substitution group
     */

    public SchemaElementType(PreparedSchema schema, ElementDecl element)
            throws MissingComponentException {
        this.head = element;
        this.schema = schema;
        Collection<ElementDecl> subsGroup = schema.getSubstitutionGroupMembers(element);
        groupByFingerprint = new IntHashMap<>(subsGroup.size());
        groupByName = new HashMap<>(subsGroup.size());
        for (ElementDecl decl : subsGroup) {
            // Abstract members are left out of both maps, so an element whose name belongs to an
            // abstract declaration never matches.
            if (!decl.isAbstract()) {
                groupByFingerprint.put(decl.getFingerprint(), decl);
                // The key has an empty prefix, so it holds only the namespace and local name.
                // matches() looks nodes up with NameOfNode.makeName.
                groupByName.put(new FingerprintedQName("", decl.getTargetNamespace(), decl.getName()), decl);
            }
        }
    }

    private QNameTest makeQNameTest() {
        List<QNameTest> names = new ArrayList<>();
        NamePool pool = head.getConfiguration().getNamePool();
        for (NodeName nn : groupByName.keySet()) {
            names.add(new SpecificQNameTest(nn.getStructuredQName(), pool, nn.obtainFingerprint(pool)));
        }
        // With one name the test is returned directly. An empty group gives a union of no names,
        // which matches nothing.
        if (names.size() == 1) {
            return names.get(0);
        }
        return new UnionQNameTest(names);
    }

    @Override
    public QNameTest getAllowedNodeNames() {
        // The test is rebuilt from groupByName on every call; it is not cached.
        return makeQNameTest();
    }

    @Override
    public int getRequiredFingerprint(int nodeKind) {
        // A single fingerprint is reported only when exactly one non-abstract member exists.
        // Otherwise the result is -1, so callers must not assume one name.
        if (nodeKind == Type.ELEMENT && groupByName.size() == 1) {
            return groupByName.values().iterator().next().getFingerprint();
        }
        return -1;
    }

    public ElementDecl getElementDeclaration() {
        return head;
    }

    public Schema getSchema() {
        return schema;
    }

    @Override
    public StructuredQName getNodeName() {
        return head.getComponentName();
    }

    @Override
    public UType getUType() {
        return UType.ELEMENT;
    }

    @Override
    public boolean matches(Item item) {
        if (item instanceof NodeInfo node) {
            if (node.getNodeKind() != Type.ELEMENT) {
                return false;
            }

            ElementDecl decl = groupByName.get(NameOfNode.makeName(node));
            try {
                // A nilled element matches only if its own member declaration is nillable. Its
                // annotation is checked against that member's type, not the head's type.
                return decl != null &&
                        (!node.isNilled() || decl.isNillable()) &&
                        matchesAnnotation(decl.getType(), node.getSchemaType(), decl.getConfiguration().getTypeHierarchy());
            } catch (MissingComponentException e) {
                // If a type cannot be resolved, the node is treated as a non-match rather than an
                // error.
                return false;
            }
        }
        return false;
    }

    /**
     * Test whether an operand type matches the required content type. This is true if the operand
     * type is a subtype of the required type.
     *
     * @param required   the required type
     * @param actual the actual type
     * @return true if the operand matches the required content type as defined above
     */

    public static boolean matchesAnnotation(SchemaType required, SchemaType actual, TypeHierarchy th) {
        int requiredType = required.getFingerprint();
        if (requiredType == StandardNames.XS_ANY_TYPE) {
            return true;
        }
        // xs:anyType is also detected by equality, for a type object whose fingerprint check above
        // did not succeed.
        if (AnyType.INSTANCE.equals(required)) {
            return true;
        }
        Affinity rel = Subsumption.schemaTypeRelationship(required, actual);
        // The actual annotation must be the required type or derived from it. Any other
        // relationship, including the reverse derivation, fails.
        return rel == Affinity.SAME_TYPE || rel == Affinity.SUBSUMES;
    }

    @Override
    public final double getDefaultPriority() {
        return 0.25;
    }

    @Override
    public int getPrimitiveType() {
        return Type.ELEMENT;
    }

    @Override
    public SchemaType getContentType() {
        return head.getType();
    }

    /**
     * Ask if the nillable property is true
     *
     * @return true if the element is declared nillable
     */

    public boolean isNillable() {
        return head.isNillable();
    }

    /**
     * Ask if the nillable property is true for a particular element in the substitution group
     *
     * @param fingerprint the name fingerprint of the element in the group whose nillability
     *                    is required
     * @return true if the element is declared nillable
     */

    public boolean isNillable(int fingerprint) {
        ElementDecl decl = groupByFingerprint.get(fingerprint);
        // A fingerprint that is not a non-abstract member of the group falls back to the head's
        // nillability.
        return (decl == null) ? isNillable() : decl.isNillable();
    }

    public int getHeadFingerprint() {
        return head.getFingerprint();
    }

    @Override
    public String toString() {
        return "schema-element(" + head.getComponentName().getEQName() + ")";
    }

    @Override
    public int hashCode() {
        return head.getFingerprint();
    }

    @Override
    public boolean equals(Object other) {
        // Equality depends only on the head declaration's identity. Two tests on the same head are
        // equal even if built from different schemas.
        return other instanceof SchemaElementType && ((SchemaElementType) other).head == head;
    }

    /**
     * Get a short code used in diagnostics to identify the kind of test
     *
     * @return a short string identifying the kind of test
     */
    @Override
    public String getBasicAlphaCode() {
        return "NES";
    }

    public Optional<String> explainMismatch(Item item, final TypeHierarchy th) {
        Optional<String> explanation = super.explainMismatch(item, th);
        if (explanation.isPresent()) {
            return explanation;
        }
        NodeInfo node = (NodeInfo) item;

        // Check whether the name matches first


        NodeName name = NameOfNode.makeName(node);
        try {
            ElementDecl decl = groupByName.get(name);
            if (decl == null) {
                // The name is checked before the type, so an element outside the group is never
                // reported as a type mismatch.
                return Optional.of("The supplied element is not in the substitution group of element " +
                        head.getDisplayName());
            }
            if (!matchesAnnotation(decl.getType(), node.getSchemaType(), th)) {
                // An Untyped annotation means the element was never validated, so it gets its own
                // message.
                if (node.getSchemaType() == Untyped.INSTANCE) {
                    return Optional.of("The supplied element has not been schema-validated");
                } else {
                    return Optional.of(
                            "The type annotation of the supplied element (" + node.getSchemaType().getDescription()
                                    + ") does not match the type for the global element declaration in the schema");

                }
            }
        } catch (MissingComponentException e) {
            // If a type cannot be resolved, no explanation is given.
            return Optional.empty();
        }
        return Optional.empty();
    }


}
