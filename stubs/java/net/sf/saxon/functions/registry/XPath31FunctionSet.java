// Stand-in for the engine class XPath31FunctionSet: only what this project calls.
package net.sf.saxon.functions.registry;

import net.sf.saxon.om.NamespaceUri;

public class XPath31FunctionSet extends BuiltInFunctionSet {

    private static final XPath31FunctionSet INSTANCE = new XPath31FunctionSet();

    public static XPath31FunctionSet getInstance() {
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
