// Stand-in for the engine class RegularExpression: only what this project calls.
package net.sf.saxon.regex;

import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.tree.iter.AtomicIterator;

public interface RegularExpression {

    boolean matches(UnicodeString input);

    AtomicIterator tokenize(UnicodeString input);
}
