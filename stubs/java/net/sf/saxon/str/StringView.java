// Stand-in for the engine class StringView: only what this project calls.
package net.sf.saxon.str;

public final class StringView extends UnicodeString {

    private final String value;

    private StringView(String value) {
        this.value = value;
    }

    public static StringView of(String value) {
        return new StringView(value);
    }

    public UnicodeString tidy() {
        return this;
    }

    @Override
    public String toString() {
        return value;
    }

    public static UnicodeString tidy(String value) {
        return of(value);
    }
}
