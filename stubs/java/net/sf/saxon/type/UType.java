// Stand-in for the engine class UType: only what this project calls.
package net.sf.saxon.type;

public final class UType {

    public static final UType VOID = new UType(0);
    public static final UType DOCUMENT = new UType(1);
    public static final UType ELEMENT = new UType(1 << 1);
    public static final UType ATTRIBUTE = new UType(1 << 2);
    public static final UType TEXT = new UType(1 << 3);
    public static final UType COMMENT = new UType(1 << 4);
    public static final UType PI = new UType(1 << 5);
    public static final UType NAMESPACE = new UType(1 << 6);
    public static final UType XNODE = new UType((1 << 7) - 1);
    public static final UType DECIMAL = new UType(1 << 7);
    public static final UType FLOAT = new UType(1 << 8);
    public static final UType DOUBLE = new UType(1 << 9);
    public static final UType OTHER_ATOMIC = new UType(1 << 10);
    public static final UType ANY = new UType(-1);

    private final int bits;

    private UType(int bits) {
        this.bits = bits;
    }

    public boolean overlaps(UType other) {
        return (bits & other.bits) != 0;
    }

    public UType union(UType other) {
        return new UType(bits | other.bits);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UType && ((UType) other).bits == bits;
    }

    @Override
    public int hashCode() {
        return bits;
    }
}
