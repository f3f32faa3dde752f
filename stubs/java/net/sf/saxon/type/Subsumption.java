// Stand-in for the engine class Subsumption: only what this project calls.
package net.sf.saxon.type;

public class Subsumption {
    public static Affinity schemaTypeRelationship(SchemaType s1, SchemaType s2) {
        if (s1 == s2) {
            return Affinity.SAME_TYPE;
        }
        // Walks base types only; Saxon also relates union member types.
        for (SchemaType t = s2.getBaseType(); t != null; t = t.getBaseType()) {
            if (t == s1) {
                return Affinity.SUBSUMES;
            }
        }
        for (SchemaType t = s1.getBaseType(); t != null; t = t.getBaseType()) {
            if (t == s2) {
                return Affinity.SUBSUMED_BY;
            }
        }
        return Affinity.DISJOINT;
    }
}
