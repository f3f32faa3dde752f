// Stand-in for the engine class Twine8: only what this project calls.
package net.sf.saxon.str;

import java.nio.charset.StandardCharsets;

public class Twine8 extends UnicodeString {

    private final byte[] bytes;

    public Twine8(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getByteArray() {
        return bytes;
    }

    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    public Twine8(String value) {
        this(value.getBytes(StandardCharsets.ISO_8859_1));
    }
}
