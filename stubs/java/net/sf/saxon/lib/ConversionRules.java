// Stand-in for the engine class ConversionRules: only what this project calls.
package net.sf.saxon.lib;

public class ConversionRules {

    public static final ConversionRules DEFAULT = new ConversionRules();

    public void copyFrom(ConversionRules other) {
    }
}
