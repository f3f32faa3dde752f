// Stand-in for the engine class UnicodeBuilder: only what this project calls.
package net.sf.saxon.str;

public final class UnicodeBuilder {

    private final StringBuilder buffer = new StringBuilder();

    public void accept(UnicodeString value) {
        buffer.append(value);
    }

    public UnicodeString toUnicodeString() {
        return StringView.of(buffer.toString());
    }

    public boolean isEmpty() {
        return buffer.length() == 0;
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
