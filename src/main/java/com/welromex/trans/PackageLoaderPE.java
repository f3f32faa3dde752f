package com.welromex.trans;

import com.welromex.expr.DeepUpdate2;
import com.welromex.expr.UpdateTarget;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.trans.packages.PackageLoaderHE;

/**
 * Loader for exported stylesheet packages, adding the expressions of the professional edition to
 * those of the base loader.
 */
public class PackageLoaderPE extends PackageLoaderHE {

    /**
     * Create a package loader
     *
     * @param config the configuration
     */
    public PackageLoaderPE(Configuration config) {
        super(config);
    }

    /*
     * Register the loader routines for the element names specific to the professional edition.
     */
    static {
        eMap.put("deepUpdate", (loader, element) -> {
            UpdateTarget target = UpdateTarget.valueOf(element.getAttributeValue(NamespaceUri.NULL, "target"));
            return new DeepUpdate2(target,
                    loader.getExpressionWithRole(element, "root"),
                    loader.getExpressionWithRole(element, "select"),
                    loader.getExpressionWithRole(element, "action"));
        });
    }
}
