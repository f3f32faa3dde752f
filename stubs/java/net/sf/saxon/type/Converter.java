// Stand-in for the engine class Converter: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

public abstract class Converter {

    public static AtomicValue convert(AtomicValue value, AtomicType targetType, ConversionRules rules)
            throws ValidationException {
        if (targetType == BuiltInAtomicType.STRING) {
            return new StringValue(value.getStringValue());
        }
        throw new UnsupportedOperationException("The engine stand-in converts to xs:string only, not to xs:" + targetType.getName());
    }
}
