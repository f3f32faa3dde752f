// Stand-in for the engine class EmptyUnicodeString: only what this project calls.
package net.sf.saxon.str;

public final class EmptyUnicodeString extends UnicodeString {

    private static final EmptyUnicodeString INSTANCE = new EmptyUnicodeString();

    public static EmptyUnicodeString getInstance() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "";
    }
}
