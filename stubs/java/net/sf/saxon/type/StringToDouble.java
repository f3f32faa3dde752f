// Stand-in for the engine class StringToDouble: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.DoubleValue;

public class StringToDouble {

    public double stringToNumber(UnicodeString s) throws NumberFormatException {
        ConversionResult result = BuiltInAtomicType.DOUBLE.getStringConverter(ConversionRules.DEFAULT).convertString(s);
        if (!(result instanceof DoubleValue)) {
            throw new NumberFormatException(s.toString());
        }
        return ((DoubleValue) result).getDoubleValue();
    }
}
