// Stand-in for the engine class StaticContext: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.UnprefixedElementMatchingPolicy;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.functions.FunctionLibraryList;

public interface StaticContext {

    Configuration getConfiguration();

    PackageData getPackageData();

    /**
     * Saxon leaves most of these methods to each implementation; here they are fixed defaults, for
     * example version 31 and a new empty function library on every call.
     */
    default int getXPathVersion() {
        return 31;
    }

    default RetainedStaticContext makeRetainedStaticContext() {
        RetainedStaticContext rsc = new RetainedStaticContext();
        rsc.setPackageData(getPackageData());
        return rsc;
    }

    NamespaceResolver getNamespaceResolver();

    default FunctionLibrary getFunctionLibrary() {
        return new FunctionLibraryList();
    }

    default Location getContainingLocation() {
        return Loc.NONE;
    }

    default NamespaceUri getDefaultElementNamespace() {
        return NamespaceUri.NULL;
    }

    default NamespaceUri getDefaultFunctionNamespace() {
        return NamespaceUri.FN;
    }

    default boolean isInBackwardsCompatibleMode() {
        return false;
    }

    default UnprefixedElementMatchingPolicy getUnprefixedElementMatchingPolicy() {
        return UnprefixedElementMatchingPolicy.DEFAULT_NAMESPACE;
    }

    /**
     * Every variable is reported as undeclared with XPST0008 unless an implementation overrides
     * this; Saxon has each static context resolve the binding itself.
     */
    default Expression bindVariable(StructuredQName qName) throws XPathException {
        throw new XPathException("Variable $" + qName.getDisplayName() + " has not been declared", "XPST0008");
    }
}
