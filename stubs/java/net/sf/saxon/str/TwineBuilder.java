// Stand-in for the engine class TwineBuilder: only what this project calls.
package net.sf.saxon.str;

public final class TwineBuilder {

    private final StringBuilder buffer;

    private TwineBuilder(int capacity) {
        buffer = new StringBuilder(capacity);
    }

    public static TwineBuilder make(int capacity) {
        return new TwineBuilder(capacity);
    }

    public TwineBuilder append(char c) {
        buffer.append(c);
        return this;
    }

    public TwineBuilder append(String s) {
        buffer.append(s);
        return this;
    }

    public UnicodeString toUnicodeString() {
        return StringView.of(buffer.toString());
    }
}
