/*
 * Implements the schema-attribute(A) node test, taking both the name and the required type from a
 * global attribute declaration. A node matches only if it is an attribute node whose name equals
 * the declaration's name and whose annotation is the declared type or a type it subsumes, for
 * example xs:integer under a declared xs:decimal. The name comparison uses fingerprints when the
 * node has one, and the namespace URI plus the local name when it does not. Equality and hashing
 * depend only on the declaration, and explainMismatch produces diagnostics that follow the same
 * checks in order.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.PreparedSchema;

import java.util.Optional;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.nodetest.NamedXNodePredicate;
import net.sf.saxon.pattern.qname.QNameTest;
import net.sf.saxon.pattern.qname.SpecificQNameTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.gnode.SchemaNodeTest;
import net.sf.saxon.type.gnode.XNodeType;

/**
 * An {@code SchemaAttributeType} represents a SchemaNode Test of the form schema-attribute(A).
 * The node name and type are obtained from the schema attribute declaration.
 */

public class SchemaAttributeType extends XNodeType implements SchemaNodeTest, NamedXNodePredicate {

    private final Configuration config;
    private final AttributeDecl declaration;
    private final SimpleType requiredType;
    private final PreparedSchema schema;

    public SchemaAttributeType(PreparedSchema schema, AttributeDecl attributeDecl)
            throws MissingComponentException {
        this.config = attributeDecl.getConfiguration();
        this.declaration = attributeDecl;
        // The declared type is read once here; getType can throw MissingComponentException, so
        // construction fails if the type cannot be resolved.
        this.requiredType = attributeDecl.getType();
        this.schema = schema;
    }

    public Schema getSchema() {
        return schema;
    }

    @Override
    public SchemaType getContentType() {
        return requiredType;
    }

    @Override
    public QNameTest getAllowedNodeNames() {
        // Matches exactly one name, the declaration's, resolved against the configuration's name
        // pool.
        return new SpecificQNameTest(getNodeName(), config.getNamePool());
    }

    @Override
    public StructuredQName getNodeName() {
        return declaration.getComponentName();
    }

    @Override
    public int getRequiredFingerprint(int nodeKind) {
        // A fingerprint is reported only when attribute nodes are asked about; for any other kind,
        // -1 means there is no single required name.
        if (nodeKind == Type.ATTRIBUTE) {
            return declaration.getFingerprint();
        }
        return -1;
    }

    @Override
    public UType getUType() {
        return UType.ATTRIBUTE;
    }

    @Override
    public int getNodeKind() {
        return Type.ATTRIBUTE;
    }

    @Override
    public int getRequiredFingerprint() {
        return declaration.getFingerprint();
    }

    @Override
    public StructuredQName getMatchingNodeName() {
        return getNodeName();
    }

    @Override
    public boolean isFingerprintSufficient() {
        // A name match alone does not decide the test, because the type annotation must also be
        // checked.
        return false;
    }

    @Override
    public boolean matches(Item item) {
        if (item instanceof NodeInfo node) {

            // Fast path: nodes with fingerprints are compared to the declaration by integer
            // fingerprint, without string comparison.
            if (node.hasFingerprint()) {
                return node.getNodeKind() == Type.ATTRIBUTE
                        && node.getFingerprint() == declaration.getFingerprint()
                        && SchemaElementType.matchesAnnotation(requiredType, node.getSchemaType(), config.getTypeHierarchy());
            } else {
                // Nodes without fingerprints fall back to comparing the namespace URI and local
                // name with the declaration's target namespace and name.
                return node.getNodeKind() == Type.ATTRIBUTE
                        && node.getNamespaceUri().equals(declaration.getTargetNamespace())
                        && node.getLocalPart().equals(declaration.getName())
                        && SchemaElementType.matchesAnnotation(requiredType, node.getSchemaType(), config.getTypeHierarchy());
            }
        }
        return false;
    }

    @Override
    public final double getDefaultPriority() {
        // Fixed default priority of 0.25 for patterns built from this test.
        return 0.25;
    }

    @Override
    public int getPrimitiveType() {
        return Type.ATTRIBUTE;
    }

    @Override
    public String toString() {
        return "schema-attribute(" + declaration.getComponentName().getEQName() + ")";
    }

    @Override
    public int hashCode() {
        // Consistent with equals: two tests are equal only when they share the same declaration
        // object, so they also share its fingerprint.
        return declaration.getFingerprint();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SchemaAttributeType && ((SchemaAttributeType) other).declaration == declaration;
    }

    /**
     * Get a short code used in diagnostics to identify the kind of test
     *
     * @return a short string identifying the kind of test
     */
    @Override
    public String getBasicAlphaCode() {
        return "NAS";
    }

    public Optional<String> explainMismatch(Item item, final TypeHierarchy th) {
        Optional<String> explanation = super.explainMismatch(item, th);
        if (explanation.isPresent()) {
            return explanation;
        }
        // The name is checked before the type, so a wrongly named attribute is reported as such
        // even when its annotation would also fail.
        NodeInfo node = (NodeInfo) item;

        // Check whether the name matches first

        StructuredQName name = node.getQName();
        if (!declaration.getComponentName().equals(name)) {
            return Optional.of("The supplied attribute has the wrong name");
        }

        if (!SchemaElementType.matchesAnnotation(requiredType, node.getSchemaType(), config.getTypeHierarchy())) {
            // An untypedAtomic annotation is reported separately, because the attribute was never
            // validated at all rather than given a wrong type.
            if (node.getSchemaType() == BuiltInAtomicType.UNTYPED_ATOMIC) {
                return Optional.of("The supplied attribute has not been schema-validated");
            } else {
                return Optional.of(
                        "The supplied attribute has a non-matching type annotation (" + node.getSchemaType().getDisplayName() + ")");
            }
        }

        return Optional.empty();
    }


}
