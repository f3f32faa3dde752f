// Stand-in for the engine class BuiltInFunctionSet: only what this project calls.
package net.sf.saxon.functions.registry;

import net.sf.saxon.functions.OptionsParameter;

public abstract class BuiltInFunctionSet {

    public static class Entry {

        public OptionsParameter optionDetails;
    }
}
