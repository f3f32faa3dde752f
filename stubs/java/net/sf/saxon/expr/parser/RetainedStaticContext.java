// Stand-in for the engine class RetainedStaticContext: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.PackageData;
import net.sf.saxon.type.Schema;
import net.sf.saxon.lib.NamespaceConstant;

public class RetainedStaticContext {

    private PackageData packageData;
    private String staticBaseUri;

    public PackageData getPackageData() {
        return packageData;
    }

    public void setPackageData(PackageData packageData) {
        this.packageData = packageData;
    }

    public String getStaticBaseUriString() {
        return staticBaseUri;
    }

    public void setStaticBaseUriString(String baseUri) {
        staticBaseUri = baseUri;
    }

    public Schema getImportedSchema() {
        return packageData == null ? null : packageData.getImportedSchema("");
    }

    private String defaultCollationName = NamespaceConstant.CODEPOINT_COLLATION_URI;

    public String getDefaultCollationName() {
        return defaultCollationName;
    }

    public void setDefaultCollationName(String collationName) {
        defaultCollationName = collationName;
    }
}
