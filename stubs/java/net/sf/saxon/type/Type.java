// Stand-in for the engine class Type: only what this project calls.
package net.sf.saxon.type;

public abstract class Type {

    public static final short ELEMENT = 1;
    public static final short ATTRIBUTE = 2;
    public static final short TEXT = 3;
    public static final short PROCESSING_INSTRUCTION = 7;
    public static final short COMMENT = 8;
    public static final short DOCUMENT = 9;
    public static final short NAMESPACE = 13;

    public static final short NODE = 0;

    private static final java.util.Set<String> NUMERIC =
            java.util.Set.of("integer", "decimal", "double", "float", "nonNegativeInteger", "positiveInteger");

    private static final java.util.Set<String> STRING_LIKE = java.util.Set.of("string", "anyURI", "untypedAtomic");

    public static boolean isGuaranteedComparable(AtomicType t1, AtomicType t2, boolean ordered) {
        // Numeric names are a fixed list, so xs:long against xs:double gives false here, while
        // Saxon treats all numeric types as comparable.
        return t1.equals(t2)
                || NUMERIC.contains(t1.getName()) && NUMERIC.contains(t2.getName())
                || STRING_LIKE.contains(t1.getName()) && STRING_LIKE.contains(t2.getName());
    }

    public static boolean isGenerallyComparable(AtomicType t1, AtomicType t2, boolean ordered) {
        return t1 == BuiltInAtomicType.UNTYPED_ATOMIC || t2 == BuiltInAtomicType.UNTYPED_ATOMIC
                || isGuaranteedComparable(t1, t2, ordered);
    }

    public static boolean isSubType(AtomicType one, AtomicType two) {
        if (two == BuiltInAtomicType.ANY_ATOMIC) {
            return true;
        }
        for (SchemaType t = one; t != null; t = t.getBaseType()) {
            if (t == two) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPrimitiveAtomicType(int fingerprint) {
        return fingerprint >= 513 && fingerprint <= 531 || fingerprint == 533 || fingerprint >= 631 && fingerprint <= 634;
    }
}
