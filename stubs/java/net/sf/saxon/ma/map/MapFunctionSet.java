// Stand-in for the engine class MapFunctionSet: only what this project calls.
package net.sf.saxon.ma.map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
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

    public static class MapMerge extends SystemFunction {

        @Override
        public String getStreamerName() {
            return "NewMap";
        }

        /**
         * Any options argument is ignored and every duplicate key raises an error, unlike Saxon,
         * which applies the duplicates option and by default keeps the first value.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            MapItem result = EmptyMap.INSTANCE_40;
            SequenceIterator maps = arguments[0].iterate();
            Item map;
            while ((map = maps.next()) != null) {
                for (KeyValuePair pair : ((MapItem) map).keyValuePairs()) {
                    if (result.get(pair.key()) != null) {
                        throw new XPathException("Duplicate key value in map: " + pair.key().getStringValue(), "XTDE3365");
                    }
                    result = result.put(pair.key(), pair.value());
                }
            }
            return result;
        }
    }
}
