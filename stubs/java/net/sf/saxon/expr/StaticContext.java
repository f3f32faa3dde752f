// Stand-in for the engine class StaticContext: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.NamespaceResolver;

public interface StaticContext {

    Configuration getConfiguration();

    PackageData getPackageData();

    default int getXPathVersion() {
        return 31;
    }

    default RetainedStaticContext makeRetainedStaticContext() {
        return new RetainedStaticContext();
    }

    NamespaceResolver getNamespaceResolver();
}
