// Stand-in for the engine class NumericValue: only what this project calls.
package net.sf.saxon.value;

public abstract class NumericValue extends AtomicValue {

    public abstract long longValue();

    public int compareTo(long other) {
        return Long.compare(longValue(), other);
    }

    public boolean isWholeNumber() {
        return true;
    }
}
