// Stand-in for the engine class StringConverter: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.AtomicValue;

public abstract class StringConverter extends Converter {
    public abstract ConversionResult convertString(UnicodeString input);

    public ConversionResult convert(AtomicValue input) {
        return convertString(input.getUnicodeStringValue());
    }

    public ValidationFailure validate(UnicodeString input) {
        ConversionResult result = convertString(input);
        return result instanceof ValidationFailure ? (ValidationFailure) result : null;
    }

    public static class StringToStringSubtype extends StringConverter {

        private final ConversionRules rules;
        private final AtomicType targetType;

        public StringToStringSubtype(ConversionRules rules, AtomicType targetType) {
            this.rules = rules;
            this.targetType = targetType;
        }

        @Override
        public ConversionResult convertString(UnicodeString input) {
            UnicodeString value = Whitespace.applyWhitespaceNormalization(targetType.getWhitespaceAction(), input);
            ValidationFailure failure = targetType.validate(new StringValue(value), value, rules);
            return failure != null ? failure : new StringValue(value.toString(), targetType);
        }
    }

    public static class StringToDerivedStringSubtype extends StringToStringSubtype {

        public StringToDerivedStringSubtype(ConversionRules rules, AtomicType targetType) {
            super(rules, targetType);
        }
    }

    public static class StringToNonStringDerivedType extends StringConverter {

        private final StringConverter phaseOne;
        private final Converter.DownCastingConverter phaseTwo;

        public StringToNonStringDerivedType(StringConverter phaseOne, Converter.DownCastingConverter phaseTwo) {
            this.phaseOne = phaseOne;
            this.phaseTwo = phaseTwo;
        }

        @Override
        public ConversionResult convertString(UnicodeString input) {
            ConversionResult primitive = phaseOne.convertString(input);
            return primitive instanceof ValidationFailure ? primitive : phaseTwo.convert((AtomicValue) primitive, input);
        }

        @Override
        public Converter setNamespaceResolver(NamespaceResolver resolver) {
            return new StringToNonStringDerivedType((StringConverter) phaseOne.setNamespaceResolver(resolver), phaseTwo);
        }
    }

    public static class StringToBoolean extends StringConverter {

        public static final StringToBoolean INSTANCE = new StringToBoolean();

        @Override
        public ConversionResult convertString(UnicodeString input) {
            // Java trim also strips control characters below U+0020, which this stub then accepts
            // around the value; Saxon trims only XML whitespace and rejects them.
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
