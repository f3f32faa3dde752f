// Stand-in for the engine class XSLT30FunctionSet: only what this project calls.
package net.sf.saxon.functions.registry;

import net.sf.saxon.om.NamespaceUri;

public class XSLT30FunctionSet extends BuiltInFunctionSet {

    private static final XSLT30FunctionSet INSTANCE = new XSLT30FunctionSet();

    public static XSLT30FunctionSet getInstance() {
        return INSTANCE;
    }

    @Override
    public NamespaceUri getNamespace() {
        return NamespaceUri.FN;
    }

    @Override
    public String getConventionalPrefix() {
        return "fn";
    }
}
