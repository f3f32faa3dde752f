// Stand-in for the engine class StringCollator: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;

public interface StringCollator {

    String getCollationURI();

    AtomicMatchKey getCollationKey(UnicodeString s);

    default AtomicMatchKey getCollationKey(CharSequence s) {
        return getCollationKey(StringView.of(s.toString()));
    }
}
