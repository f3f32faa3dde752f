// Stand-in for the engine class ConversionRules: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.value.StringToDouble11;

public class ConversionRules {

    public static final ConversionRules DEFAULT = new ConversionRules();

    public void copyFrom(ConversionRules other) {
    }

    public StringToDouble getStringToDoubleConverter() {
        return StringToDouble11.getInstance();
    }
}
