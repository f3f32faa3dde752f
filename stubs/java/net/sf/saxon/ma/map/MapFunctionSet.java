// Stand-in for the engine class MapFunctionSet: only what this project calls.
package net.sf.saxon.ma.map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public class MapFunctionSet {

    public static class MapEntry extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            return new SingleEntryMap((AtomicValue) arguments[0].head(), SequenceTool.toGroundedValue(arguments[1].iterate()), 40);
        }
    }
}
