// Stand-in for the engine class AtomicArray: only what this project calls.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

public class AtomicArray implements AtomicSequence {

    public static final AtomicArray EMPTY_ATOMIC_ARRAY = new AtomicArray(new ArrayList<>());

    private final List<AtomicValue> content;

    public AtomicArray(List<AtomicValue> content) {
        this.content = new ArrayList<>(content);
    }

    @Override
    public AtomicValue head() {
        return content.isEmpty() ? null : content.get(0);
    }

    @Override
    public AtomicIterator iterate() {
        Iterator<AtomicValue> it = content.iterator();
        return () -> it.hasNext() ? it.next() : null;
    }

    @Override
    public AtomicValue itemAt(int n) {
        return n >= 0 && n < content.size() ? content.get(n) : null;
    }

    @Override
    public int getLength() {
        return content.size();
    }

    @Override
    public UnicodeString getCanonicalLexicalRepresentation() {
        return getUnicodeStringValue();
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return StringView.of(content.stream().map(AtomicValue::getStringValue).collect(Collectors.joining(" ")));
    }

    @Override
    public String getStringValue() {
        return getUnicodeStringValue().toString();
    }

    @Override
    public GroundedValue subsequence(int start, int length) {
        int from = Math.max(start, 0);
        int to = Math.min(content.size(), from + Math.max(length, 0));
        return from >= to ? EMPTY_ATOMIC_ARRAY : new AtomicArray(content.subList(from, to));
    }

    @Override
    public boolean effectiveBooleanValue() {
        return !content.isEmpty();
    }

    @Override
    public GroundedValue reduce() {
        return content.size() == 1 ? content.get(0) : this;
    }

    @Override
    public Iterator<AtomicValue> iterator() {
        return content.iterator();
    }
}
