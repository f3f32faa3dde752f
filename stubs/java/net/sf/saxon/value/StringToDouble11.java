// Stand-in for the engine class StringToDouble11: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.type.StringToDouble;

public class StringToDouble11 extends StringToDouble {

    private static final StringToDouble11 INSTANCE = new StringToDouble11();

    public static StringToDouble11 getInstance() {
        return INSTANCE;
    }
}
