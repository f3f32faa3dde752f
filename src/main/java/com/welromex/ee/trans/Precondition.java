/*
 * Cached tests on template rules. Each precondition owns a slot number, and isSatisfied evaluates
 * it at most once per matcher, storing true or false in that slot. The three kinds compare a
 * characteristic's value, fetched and cached by the matcher, against a string hash, an integer, or
 * plain truth. Their equals and hashCode let identical tests be recognised as one.
 */
package com.welromex.ee.trans;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.z.IntSet;

/**
 * A Precondition on a template rule
 */
public abstract class Precondition {

    /**
     * Zero means unknown, so a freshly created int state array starts with every precondition
     * unevaluated.
     */
    public static final int PRECONDITION_UNKNOWN = 0;
    public static final int PRECONDITION_FALSE = -1;
    public static final int PRECONDITION_TRUE = 1;

    /**
     * Index into the matcher's state array. It must be set before isSatisfied is called; left
     * unset it is 0.
     */
    int slotNumber;

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    public final boolean isSatisfied(PreconditionMatcher matcher) throws XPathException {
        int state = matcher.getPreconditionState(slotNumber);
        // The first call for this slot runs the test and records the result; later calls on the
        // same matcher read the stored answer without testing again.
        if (state == PRECONDITION_UNKNOWN) {
            boolean b = testPrecondition(matcher);
            matcher.setPreconditionState(slotNumber, b);
            return b;
        } else {
            return state == PRECONDITION_TRUE;
        }
    }

    protected abstract boolean testPrecondition(PreconditionMatcher matcher) throws XPathException;

    public static class StringHashPrecondition extends Precondition {

        private final Characteristic characteristic;
        private final int hash;
        private final StringCollator collator;

        public StringHashPrecondition(Characteristic characteristic, AtomicMatchKey required, StringCollator collator) {
            this.characteristic = characteristic;
            this.collator = collator;
            // Only the hash code of the required key is kept, and the test checks whether that
            // number is in the IntSet the characteristic yields.
            hash = required.hashCode();
        }

        @Override
        protected boolean testPrecondition(PreconditionMatcher matcher) throws XPathException {
            IntSet comparand = (IntSet)matcher.obtainCharacteristic(characteristic);
            return comparand.contains(hash);
        }

        @Override
        public int hashCode() {
            return characteristic.hashCode() ^ hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof StringHashPrecondition) {
                StringHashPrecondition other = (StringHashPrecondition)obj;
                // The collator is compared by identity while hashCode leaves it out; equal objects
                // still hash alike.
                return this.collator == other.collator && this.hash == other.hash && this.characteristic.equals(other.characteristic);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "hash(" + characteristic + ")=" + Integer.toHexString(hash);
        }
    }

    public static class NumericComparisonPrecondition extends Precondition {

        private final Characteristic characteristic;
        private final long required;
        public NumericComparisonPrecondition(Characteristic characteristic, long required) {
            this.characteristic = characteristic;
            this.required = required;
        }

        @Override
        protected boolean testPrecondition(PreconditionMatcher matcher) throws XPathException {
            NumericValue comparand = (NumericValue)matcher.obtainCharacteristic(characteristic);
            // A NaN comparand never matches; otherwise it must compare equal to required.
            return !comparand.isNaN() && comparand.compareTo(required) == 0;
        }

        @Override
        public int hashCode() {
            // Only the low 32 bits of required enter the hash. For example, 0x100000002 and 2
            // contribute the same value.
            return characteristic.hashCode() ^ (int) required;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof NumericComparisonPrecondition) {
                NumericComparisonPrecondition other = (NumericComparisonPrecondition) obj;
                return required == other.required && characteristic.equals(other.characteristic);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "hash(" + characteristic + ")=" + Long.toHexString(required);
        }

    }

    public static class BooleanPrecondition extends Precondition {

        private final Characteristic characteristic;
        public BooleanPrecondition(Characteristic characteristic) {
            this.characteristic = characteristic;
        }

        @Override
        protected boolean testPrecondition(PreconditionMatcher matcher) throws XPathException {
            // The characteristic must evaluate to a BooleanValue, whose value is the answer.
            return ((BooleanValue)matcher.obtainCharacteristic(characteristic)).getBooleanValue();
        }

        @Override
        public int hashCode() {
            return characteristic.hashCode() ^ 0x1e28;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof BooleanPrecondition) {
                BooleanPrecondition other = (BooleanPrecondition) obj;
                return characteristic.equals(other.characteristic);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return characteristic.toString();
        }
    }

}
