// Stand-in for the engine class StringConverter: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.AtomicValue;

public abstract class StringConverter extends Converter {
    public abstract ConversionResult convertString(UnicodeString input);

    public ConversionResult convert(AtomicValue input) {
        return convertString(input.getUnicodeStringValue());
    }

    public static class StringToBoolean extends StringConverter {

        public static final StringToBoolean INSTANCE = new StringToBoolean();

        @Override
        public ConversionResult convertString(UnicodeString input) {
            switch (input.toString().trim()) {
                case "true":
                case "1":
                    return BooleanValue.TRUE;
                case "false":
                case "0":
                    return BooleanValue.FALSE;
                default:
                    return new ValidationFailure("Invalid boolean value \"" + input + "\"");
            }
        }
    }
}
