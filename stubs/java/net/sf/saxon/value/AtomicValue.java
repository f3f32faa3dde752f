// Stand-in for the engine class AtomicValue: only what this project calls.
package net.sf.saxon.value;

import java.util.Iterator;

import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Genre;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.tree.iter.SingleAtomicIterator;
import net.sf.saxon.tree.jiter.MonoIterator;
import net.sf.saxon.type.AtomicMetadata;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.UType;

public abstract class AtomicValue implements Item, AtomicSequence, Cloneable, ConversionResult {

    public abstract String getStringValue();

    public abstract BuiltInAtomicType getPrimitiveType();

    @Override
    public AtomicValue head() {
        return this;
    }

    @Override
    public AtomicIterator iterate() {
        return SingleAtomicIterator.makeIterator(this);
    }

    @Override
    public AtomicValue itemAt(int n) {
        return n == 0 ? this : null;
    }

    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public UnicodeString getCanonicalLexicalRepresentation() {
        return getUnicodeStringValue();
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return StringView.of(getStringValue());
    }

    @Override
    public GroundedValue subsequence(int start, int length) {
        return start <= 0 && start + length > 0 ? this : EmptySequence.INSTANCE;
    }

    /**
     * No numeric stub in this package overrides this, so a double or integer throws here, unlike
     * Saxon, where a numeric value is false only when it is zero or NaN.
     */
    @Override
    public boolean effectiveBooleanValue() throws XPathException {
        throw new XPathException("Effective boolean value is not defined for an atomic value of this type");
    }

    @Override
    public GroundedValue reduce() {
        return this;
    }

    @Override
    public Iterator<AtomicValue> iterator() {
        return new MonoIterator<>(this);
    }

    AtomicMetadata metadata;

    @Override
    public Genre getGenre() {
        return Genre.ATOMIC;
    }

    public AtomicType getItemType() {
        return metadata == null ? getPrimitiveType() : metadata.getType();
    }

    @Override
    public MapItem getLabel() {
        return metadata == null ? null : metadata.getLabel();
    }

    public AtomicValue withMetadata(AtomicMetadata metadata) {
        try {
            AtomicValue copy = (AtomicValue) clone();
            copy.metadata = metadata;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private record ValueMatchKey(BuiltInAtomicType type, String value) implements AtomicMatchKey {
    }

    public AtomicMatchKey getXPathMatchKey(StringCollator collator, int implicitTimezone, int specVersion) {
        return new ValueMatchKey(getPrimitiveType(), getStringValue());
    }

    @Override
    public AtomicValue asAtomic() {
        return this;
    }

    public boolean isNaN() {
        return false;
    }

    public UType getUType() {
        BuiltInAtomicType prim = getPrimitiveType();
        // Only double, float, decimal and integer get their own UType in this stub, and every
        // other primitive, such as string or boolean, collapses into one value, unlike Saxon,
        // which gives each primitive type its own UType.
        return prim == BuiltInAtomicType.DOUBLE ? UType.DOUBLE : prim == BuiltInAtomicType.FLOAT ? UType.FLOAT
                : prim == BuiltInAtomicType.DECIMAL || prim == BuiltInAtomicType.INTEGER ? UType.DECIMAL : UType.OTHER_ATOMIC;
    }

    public boolean isUntypedAtomic() {
        return getPrimitiveType() == BuiltInAtomicType.UNTYPED_ATOMIC;
    }
}
