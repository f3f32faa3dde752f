// Stand-in for the engine class AtomicSequence: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.value.AtomicValue;

public interface AtomicSequence extends GroundedValue, Iterable<AtomicValue> {

    @Override
    AtomicValue head();

    @Override
    AtomicIterator iterate();

    AtomicValue itemAt(int n);

    int getLength();

    UnicodeString getCanonicalLexicalRepresentation();

    UnicodeString getUnicodeStringValue();

    String getStringValue() throws XPathException;

    GroundedValue subsequence(int start, int length);

    boolean effectiveBooleanValue() throws XPathException;

    GroundedValue reduce();
}
