// Stand-in for the engine class Validation: only what this project calls.
package net.sf.saxon.lib;

public final class Validation {

    public static final int PRESERVE = 3;

    private Validation() {
    }

    public static final int STRICT = 1;

    public static final int LAX = 2;

    public static final int STRIP = 4;

    public static final int SKIP = 4;

    public static final int BY_TYPE = 8;

    public static String describe(int validation) {
        switch (validation) {
            case STRICT:
                return "strict";
            case LAX:
                return "lax";
            case PRESERVE:
                return "preserve";
            case STRIP:
                return "strip";
            case BY_TYPE:
                return "by type";
            default:
                return "invalid";
        }
    }

    /**
     * Null or unrecognised input gives Integer.MIN_VALUE here, while Saxon returns its INVALID
     * code, which this stub does not define.
     */
    public static int getCode(String value) {
        if (value == null) {
            return Integer.MIN_VALUE;
        }
        switch (value.trim()) {
            case "strict":
                return STRICT;
            case "lax":
                return LAX;
            case "preserve":
                return PRESERVE;
            case "strip":
            case "skip":
                return STRIP;
            default:
                return Integer.MIN_VALUE;
        }
    }
}
