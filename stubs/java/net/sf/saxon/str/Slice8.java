// Stand-in for the engine class Slice8: only what this project calls.
package net.sf.saxon.str;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Slice8 extends UnicodeString {

    private final byte[] bytes;
    private final int start;
    private final int end;

    public Slice8(byte[] bytes, int start, int end) {
        this.bytes = bytes;
        this.start = start;
        this.end = end;
    }

    public byte[] asByteArray() {
        return Arrays.copyOfRange(bytes, start, end);
    }

    @Override
    public String toString() {
        return new String(bytes, start, end - start, StandardCharsets.ISO_8859_1);
    }
}
