// Stand-in for the engine class Latin1: only what this project calls.
package net.sf.saxon.str;

public final class Latin1 extends UnicodeString {

    private final String value;

    private Latin1(String value) {
        this.value = value;
    }

    public static Latin1 of(String value) {
        return new Latin1(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
