// Stand-in for the engine class StringConstants: only what this project calls.
package net.sf.saxon.str;

public final class StringConstants {

    public static final UnicodeString TRUE = StringView.of("true");

    public static final UnicodeString FALSE = StringView.of("false");

    private StringConstants() {
    }
}
