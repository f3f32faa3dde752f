package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

/**
 * A set of attribute uses with an optional attribute wildcard. This represents a named attribute
 * group definition; the same class also holds the attributes of a complex type, both those
 * declared in the type itself and the complete set including those of its base types.
 */

public class AttributeGroupDecl extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    private StructuredQName name;
    private final List<AttributeUse> attributeUses = new ArrayList<>();
    private final List<AttributeGroupReference> references = new ArrayList<>();
    private AttributeWildcard anyAttribute;
    private IntHashMap<AttributeUse> declaredAttributes;
    private IntToIntMap counterMap;

    /**
     * Create an empty attribute group
     *
     * @param config the configuration
     */

    public AttributeGroupDecl(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    public void setAttributeGroupName(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getAttributeGroupName() {
        return name;
    }

    /**
     * Get the name of the attribute group for use in messages
     *
     * @return the lexical QName of the group
     */

    public String getDisplayName() {
        return name == null ? "(anonymous)" : name.getDisplayName();
    }

    /**
     * Add an attribute use to the group
     *
     * @param use the attribute use
     */

    public void addAttributeUse(AttributeUse use) {
        attributeUses.add(use);
        declaredAttributes = null;
    }

    /**
     * Add a reference to another attribute group, whose attributes this group includes
     *
     * @param reference the reference
     */

    public void addAttributeGroupReference(AttributeGroupReference reference) {
        references.add(reference);
        declaredAttributes = null;
    }

    /**
     * Set the attribute wildcard declared in this group
     *
     * @param wildcard the attribute wildcard, or null
     */

    public void setAnyAttribute(AttributeWildcard wildcard) {
        anyAttribute = wildcard;
    }

    /**
     * Get the attribute uses of the group, including those of the attribute groups it references.
     * Where two uses have the same attribute name, the first one found is returned.
     *
     * @return the attribute uses
     */

    public List<AttributeUse> getAttributeUses() {
        if (references.isEmpty()) {
            return attributeUses;
        }
        List<AttributeUse> result = new ArrayList<>(attributeUses);
        gatherReferencedUses(result, new HashSet<>(), new Stack<>());
        return result;
    }

    private void gatherReferencedUses(List<AttributeUse> result, Set<StructuredQName> names, Stack<AttributeGroupDecl> visited) {
        visited.push(this);
        for (AttributeUse use : attributeUses) {
            names.add(use.getTargetComponentName());
        }
        for (AttributeGroupReference ref : references) {
            if (ref.isResolved()) {
                AttributeGroupDecl group = (AttributeGroupDecl) ref.target;
                if (!visited.contains(group)) {
                    for (AttributeUse use : group.attributeUses) {
                        if (names.add(use.getTargetComponentName())) {
                            result.add(use);
                        }
                    }
                    group.gatherReferencedUses(result, names, visited);
                }
            }
        }
        visited.pop();
    }

    /**
     * Get the attribute use for a given attribute name
     *
     * @param attributeName the name of the attribute
     * @return the attribute use, or null if the group has none for this name
     */

    public AttributeUse getAttributeUse(StructuredQName attributeName) {
        for (AttributeUse use : getAttributeUses()) {
            if (attributeName.equals(use.getTargetComponentName())) {
                return use;
            }
        }
        return null;
    }

    /**
     * Get the attribute wildcard of the group: the intersection of its own wildcard and those of the
     * attribute groups it references
     *
     * @param visited the attribute groups whose wildcards are already being computed, used to avoid
     *                following circular references
     * @return the attribute wildcard, or null if there is none
     */

    public AttributeWildcard getAttributeWildcard(Stack<AttributeGroupDecl> visited) {
        AttributeWildcard result = anyAttribute;
        visited.push(this);
        for (AttributeGroupReference ref : references) {
            if (ref.isResolved() && !visited.contains((AttributeGroupDecl) ref.target)) {
                AttributeWildcard other = ((AttributeGroupDecl) ref.target).getAttributeWildcard(visited);
                if (other != null) {
                    if (result == null) {
                        result = other;
                    } else {
                        Wildcard intersection = Wildcard.makeIntersection(
                                result.getWildcard(), other.getWildcard(), getConfiguration().getNamePool());
                        intersection.setProcessContents(result.getWildcard().getProcessContents());
                        result = new AttributeWildcard(getConfiguration());
                        result.setWildcard(intersection);
                    }
                }
            }
        }
        visited.pop();
        return result;
    }

    /**
     * Get the attribute wildcard of the group, including the effect of referenced groups
     *
     * @return the attribute wildcard, or null if there is none
     */

    public AttributeWildcard getAttributeWildcard() {
        return getAttributeWildcard(new Stack<>());
    }

    /**
     * Get the attribute uses indexed by the fingerprint of the attribute name
     *
     * @return a map from fingerprints to attribute uses
     */

    public IntHashMap<AttributeUse> getDeclaredAttributes() {
        if (declaredAttributes == null) {
            IntHashMap<AttributeUse> map = new IntHashMap<>(attributeUses.size() + 1);
            IntToIntHashMap counters = new IntToIntHashMap(attributeUses.size() + 1);
            int counter = 0;
            for (AttributeUse use : getAttributeUses()) {
                int fp = use.getTargetFingerprint();
                if (map.get(fp) == null) {
                    map.put(fp, use);
                    counters.put(fp, counter++);
                }
            }
            counterMap = counters;
            declaredAttributes = map;
        }
        return declaredAttributes;
    }

    /**
     * Get a map from the fingerprints of the attribute names to consecutive numbers, used to record
     * which attributes of an element have been seen
     *
     * @return the map from fingerprints to attribute numbers
     */

    public IntToIntMap getCounterMap() {
        getDeclaredAttributes();
        return counterMap;
    }

    /**
     * Test whether this is the same attribute group definition as another, as when a schema
     * document is read twice
     *
     * @param other the other attribute group
     * @return true if both have the same name and the same location
     */

    public boolean isSameDeclaration(AttributeGroupDecl other) {
        return this == other || (name != null && name.equals(other.name) && hasSameLocation(other));
    }

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() != SchemaValidationStatus.UNVALIDATED) {
            return getFixupStatus() != SchemaValidationStatus.INVALID;
        }
        setFixupStatus(SchemaValidationStatus.VALIDATING);
        boolean result = true;
        for (AttributeGroupReference ref : references) {
            AttributeGroupDecl group = (AttributeGroupDecl) PreparedSchema.validateReference(ref, compiler, false);
            if (group == null) {
                result = false;
            } else {
                result &= group.fixup(compiler);
            }
        }
        for (AttributeUse use : attributeUses) {
            result &= use.fixup(compiler);
        }
        declaredAttributes = null;
        setFixupStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
        return result;
    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (getValidationStatus() == SchemaValidationStatus.VALIDATED) {
            return true;
        } else if (getValidationStatus() == SchemaValidationStatus.INVALID) {
            return false;
        }
        setValidationStatus(SchemaValidationStatus.VALIDATING);
        boolean result = true;
        for (AttributeGroupReference ref : references) {
            AttributeGroupDecl group = (AttributeGroupDecl) PreparedSchema.validateReference(ref, compiler, false);
            if (group == null) {
                result = false;
            } else if (group.getValidationStatus() != SchemaValidationStatus.VALIDATING) {
                result &= group.validate(compiler);
            }
        }
        Set<StructuredQName> names = new HashSet<>();
        for (AttributeUse use : attributeUses) {
            result &= use.validate(compiler);
            if (use.getTargetComponentName() != null && !names.add(use.getTargetComponentName())) {
                compiler.error("Attribute " + Err.wrap(use.getTargetComponentName().getDisplayName(), Err.ATTRIBUTE) +
                        " is declared more than once", this);
                result = false;
            }
        }
        setValidationStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
        return result;
    }

    @Override
    public void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler) throws SchemaException {
        if (references.contains(this)) {
            compiler.error("The definition of attribute group " + getDisplayName() + " is circular", this);
            throw new SchemaException("Circular definition found");
        }
        references.push(this);
        for (AttributeGroupReference ref : this.references) {
            ref.tryToResolve(compiler, false);
            if (ref.isResolved()) {
                ((AttributeGroupDecl) ref.target).lookForCycles(references, compiler);
            }
        }
        references.pop();
    }

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("attributeGroup");
        serializer.emitAttribute("id", id);
        if (name != null) {
            serializer.emitAttribute("name", name.getLocalPart());
            if (!name.getNamespaceUri().isEmpty()) {
                serializer.emitAttribute("targetNamespace", name.getNamespaceUri().toString());
            }
        }
        for (AttributeUse use : getAttributeUses()) {
            use.serialize(serializer);
        }
        AttributeWildcard wildcard = getAttributeWildcard();
        if (wildcard != null) {
            wildcard.serialize(serializer);
        }
        serializer.endElement();
    }

    private static final StringValue SV_ATTRIBUTE_GROUP_DEFINITION = new StringValue("Attribute Group Definition");

    @Override
    public FunctionItem getComponentAsFunction() {
        AttributeGroupDecl thisGroup = this;
        return accessorFunction(arg -> {
            switch (arg.head().getStringValue()) {
                case "class":
                    return SV_ATTRIBUTE_GROUP_DEFINITION;
                case "implementation":
                    return new ObjectValue<>(thisGroup);
                case "name":
                    return name == null ? EmptySequence.INSTANCE : new StringValue(name.getLocalPart());
                case "target namespace":
                    return name == null ? EmptySequence.INSTANCE : new AnyURIValue(name.getNamespaceUri().toUnicodeString());
                case "attribute uses": {
                    List<Item> uses = new ArrayList<>();
                    for (AttributeUse use : getAttributeUses()) {
                        uses.add(use.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(uses);
                }
                case "attribute wildcard": {
                    AttributeWildcard wildcard = getAttributeWildcard();
                    return wildcard == null ? EmptySequence.INSTANCE : wildcard.getWildcard().getComponentAsFunction();
                }
                default:
                    return EmptySequence.INSTANCE;
            }
        });
    }
}
