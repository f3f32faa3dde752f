package com.welromex.ee.validate;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.str.Slice8;
import net.sf.saxon.str.Twine8;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.tree.iter.SingleAtomicIterator;
import net.sf.saxon.tree.jiter.MonoIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntIterator;

/**
 * This is a sequence of exactly one string, held as one byte per code point. It can therefore
 * represent only strings whose code points are all within 0-255.
 */
public class CompactStringValue implements AtomicSequence {

    private final byte[] value;

    public CompactStringValue(byte[] content) {
        this.value = content;
    }

    /**
     * Try to make a compact string value from a UnicodeString. This will work only if all the characters
     * are in the range 0-255.
     * @param str the string the compact string is to represent
     * @return the new compact string value if successful, or null otherwise.
     */

    public static CompactStringValue tryToMake(UnicodeString str) {
        // 8-bit string implementations provide their bytes directly, with no scan of the code
        // points.
        if (str instanceof Twine8) {
            return new CompactStringValue(((Twine8)str).getByteArray());
        }
        if (str instanceof Slice8) {
            return new CompactStringValue(((Slice8)str).asByteArray());
        }
        int len = str.length32();
        byte[] bytes = new byte[len];
        IntIterator iter = str.codePoints();
        int p = 0;
        while (iter.hasNext()) {
            int cp = iter.next();
            // The attempt gives up at the first code point above 255 and discards the partly
            // filled array.
            if (cp > 255) {
                return null;
            } else {
                // For example, code point 233 is stored as the signed byte -23. Twine8 reads the
                // same bytes back as code points.
                bytes[p++] = (byte)(cp & 0xff);
            }
        }
        return new CompactStringValue(bytes);
    }

    /**
     * Get the first item of the sequence
     *
     * @return the single string value
     */
    @Override
    public StringValue head() {
        return new StringValue(new Twine8(value));
    }

    /**
     * Get an iterator over all the items in the sequence
     *
     * @return an iterator over all the items
     */
    @Override
    public AtomicIterator iterate() {
        return SingleAtomicIterator.makeIterator(head());
    }

    @Override
    public AtomicValue itemAt(int n) {
        // Index 0 is the only item. Any other index, negative ones included, yields null.
        return n == 0 ? head() : null;
    }

    /**
     * Get the length of the sequence
     *
     * @return the number of items in the sequence
     */
    @Override
    public int getLength() {
        return 1;
    }

    /**
     * Return the canonical lexical representation of the value.
     *
     * @return the string value
     */
    @Override
    public UnicodeString getCanonicalLexicalRepresentation() {
        return getUnicodeStringValue();
    }

    /**
     * Determine if two compact string values contain the same bytes.
     *
     * @param obj The value to be compared with this one.
     * @return true if the two values are equal
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof CompactStringValue
                && Arrays.equals(value, ((CompactStringValue)obj).value);
    }

    @Override
    public int hashCode() {
        // The hash is taken over signed byte values starting from 0. It depends only on the bytes,
        // so it is consistent with equals.
        int h = 0;
        for (int cp : value) {
            h = 31*h + cp;
        }
        return h;
    }

    /**
     * Get the string value as a UnicodeString.
     *
     * @return the string value
     */
    @Override
    public UnicodeString getUnicodeStringValue() {
        return new Twine8(value);
    }

    /**
     * Get the string value as a String.
     *
     * @return the string value
     */
    @Override
    public String getStringValue() throws XPathException {
        return getUnicodeStringValue().toString();
    }

    /**
     * Get a subsequence of this value.
     *
     * @param start  the start position, where the first position is 0
     * @param length the number of items required
     * @return the required subsequence
     */
    @Override
    public GroundedValue subsequence(int start, int length) {
        // This delegates to the single StringValue, so only a range covering position 0 yields the
        // string.
        return head().subsequence(start, length);
    }

    /**
     * Get the effective boolean value of this sequence
     */
    @Override
    public boolean effectiveBooleanValue() throws XPathException {
        // As for a single xs:string, the value is true exactly when the string is non-empty.
        return value.length != 0;
    }

    /**
     * Reduce the value to its simplest form, the single string value.
     *
     * @return the simplified sequence
     */
    @Override
    public GroundedValue reduce() {
        return head();
    }

    @Override
    public Iterator<AtomicValue> iterator() {
        return new MonoIterator<>(head());
    }

    @Override
    public String toString() {
        return getUnicodeStringValue().toString();
    }
}
