// Stand-in for the engine class UnicodeString: only what this project calls.
package net.sf.saxon.str;

import net.sf.saxon.z.IntIterator;

public abstract class UnicodeString {

    public int length32() {
        return toString().codePointCount(0, toString().length());
    }

    public IntIterator codePoints() {
        int[] points = toString().codePoints().toArray();
        int[] position = {0};
        return new IntIterator() {
            @Override
            public boolean hasNext() {
                return position[0] < points.length;
            }

            @Override
            public int next() {
                return points[position[0]++];
            }
        };
    }

    public boolean isEmpty() {
        return toString().isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UnicodeString && other.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
