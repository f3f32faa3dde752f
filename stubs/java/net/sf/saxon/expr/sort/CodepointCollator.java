// Stand-in for the engine class CodepointCollator: only what this project calls.
package net.sf.saxon.expr.sort;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.str.UnicodeString;

public class CodepointCollator implements StringCollator {

    private static final CodepointCollator THE_INSTANCE = new CodepointCollator();

    private record CodepointKey(String value) implements AtomicMatchKey {
    }

    public static CodepointCollator getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public String getCollationURI() {
        return NamespaceConstant.CODEPOINT_COLLATION_URI;
    }

    @Override
    public AtomicMatchKey getCollationKey(UnicodeString s) {
        return new CodepointKey(s.toString());
    }
}
