// Stand-in for the engine class DistinctValues: only what this project calls.
package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

public class DistinctValues extends SystemFunction {

    /**
     * This is always the codepoint collator here, unlike the engine, which uses the collation
     * supplied or defaulted for the call.
     */
    public StringCollator getStringCollator() {
        return CodepointCollator.getInstance();
    }

    @Override
    public String getStreamerName() {
        return "DistinctValues";
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Set<AtomicMatchKey> seen = new HashSet<>();
        List<Item> result = new ArrayList<>();
        SequenceIterator iter = arguments[0].iterate();
        Item item;
        while ((item = iter.next()) != null) {
            if (seen.add(((AtomicValue) item).getXPathMatchKey(getStringCollator(), context.getImplicitTimezone(), 31))) {
                result.add(item);
            }
        }
        return SequenceExtent.makeSequenceExtent(result);
    }
}
