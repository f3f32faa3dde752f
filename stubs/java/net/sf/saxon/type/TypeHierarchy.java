// Stand-in for the engine class TypeHierarchy: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.Configuration;

public class TypeHierarchy {
    private final Configuration config;

    public TypeHierarchy(Configuration config) {
        this.config = config;
    }

    public Affinity relationship(ItemType t1, ItemType t2) {
        if (t1 == t2) {
            return Affinity.SAME_TYPE;
        }
        try {
            // Never yields SUBSUMES or SUBSUMED_BY here, unlike Saxon, which reports subtype
            // relations.
            return t1.getUType().overlaps(t2.getUType()) ? Affinity.OVERLAPS : Affinity.DISJOINT;
        } catch (UnsupportedOperationException e) {
            return Affinity.OVERLAPS;
        }
    }

    public boolean isSubType(ItemType subtype, ItemType supertype) {
        if (subtype instanceof AtomicType && supertype instanceof AtomicType) {
            return Type.isSubType((AtomicType) subtype, (AtomicType) supertype);
        }
        return subtype == supertype || supertype == AnyItemType.getInstance();
    }

    public static SchemaType getNearestNamedType(SchemaType type) {
        while (type.isAnonymousType()) {
            type = type.getBaseType();
        }
        return type;
    }
}
