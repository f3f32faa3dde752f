// Stand-in for the engine class UnicodeChar: only what this project calls.
package net.sf.saxon.str;

public class UnicodeChar extends UnicodeString {

    private final int codepoint;

    public UnicodeChar(int codepoint) {
        this.codepoint = codepoint;
    }

    @Override
    public String toString() {
        return new String(Character.toChars(codepoint));
    }
}
