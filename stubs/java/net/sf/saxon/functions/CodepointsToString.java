// Stand-in for the engine class CodepointsToString: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

public class CodepointsToString extends SystemFunction {

    @Override
    public String getStreamerName() {
        return "CodepointsToString";
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        StringBuilder buffer = new StringBuilder();
        SequenceIterator iter = arguments[0].iterate();
        Item item;
        while ((item = iter.next()) != null) {
            long next = ((IntegerValue) item).longValue();
            if (next != (int) next || !context.getConfiguration().getValidCharacterChecker().test((int) next)) {
                throw new XPathException("Invalid XML character [x " + Long.toHexString(next) + "]", "FOCH0001");
            }
            buffer.appendCodePoint((int) next);
        }
        return new StringValue(buffer.toString());
    }
}
