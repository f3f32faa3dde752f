package com.welromex.ee.optim;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.parser.Optimizer;

/**
 * The optimizer of this edition, which the configuration supplies once the optimization feature
 * is licensed. Its options are limited by the configuration to the full set of this edition.
 */
public class OptimizerEE extends Optimizer {

    /**
     * Create an optimizer
     *
     * @param config the configuration that creates it
     */
    public OptimizerEE(EnterpriseConfiguration config) {
        super(config);
    }
}
