// Stand-in for the engine class Converter: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

public abstract class Converter {

    public static AtomicValue convert(AtomicValue value, AtomicType targetType, ConversionRules rules)
            throws ValidationException {
        if (targetType == BuiltInAtomicType.STRING) {
            return new StringValue(value.getStringValue());
        }
        // Going through the lexical form, xs:double 1.5 to xs:integer fails here, whereas XPath
        // casting truncates it to 1.
        return targetType.getStringConverter(rules).convertString(value.getUnicodeStringValue()).asAtomic();
    }

    public Converter setNamespaceResolver(NamespaceResolver resolver) {
        return this;
    }

    public static class DownCastingConverter extends Converter {

        private final AtomicType targetType;
        private final ConversionRules rules;

        public DownCastingConverter(AtomicType annotation, ConversionRules rules) {
            this.targetType = annotation;
            this.rules = rules;
        }

        public ConversionResult convert(AtomicValue input, UnicodeString lexicalForm) {
            ValidationFailure failure = targetType.validate(input, lexicalForm, rules);
            return failure != null ? failure : input.withMetadata(targetType);
        }
    }
}
