package com.welromex.ee.optim;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.query.StaticQueryContext;

/**
 * The static context for compiling queries under an Enterprise Edition configuration. The
 * configuration's query context factory creates it for every new query.
 */
public class StaticQueryContextEE extends StaticQueryContext {

    /**
     * Create a static query context
     *
     * @param config          the configuration
     * @param copyFromDefault true if the properties of the configuration's default static query
     *                        context are to be copied into the new context
     */

    public StaticQueryContextEE(EnterpriseConfiguration config, boolean copyFromDefault) {
        super(config, copyFromDefault);
    }
}
