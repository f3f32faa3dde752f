// Stand-in for the engine class BMPString: only what this project calls.
package net.sf.saxon.str;

public final class BMPString extends UnicodeString {

    private final String value;

    private BMPString(String value) {
        this.value = value;
    }

    public static BMPString of(String value) {
        return new BMPString(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
