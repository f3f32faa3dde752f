// Stand-in for the engine class StringTool: only what this project calls.
package net.sf.saxon.str;

public final class StringTool {

    private StringTool() {
    }

    public static UnicodeString codePoints(String value) {
        return StringView.of(value);
    }
}
