package com.welromex.ee.trans;

import java.util.List;
import java.util.Map;

import net.sf.saxon.pattern.Pattern;

/**
 * The pattern optimizer that accepts any pattern and hands it to the first specific optimizer
 * that recognises it. A pattern that none recognises yields no preconditions.
 */
public class GeneralPatternOptimizer extends PatternOptimizer {

    private static final GeneralPatternOptimizer THE_INSTANCE = new GeneralPatternOptimizer();

    /**
     * Get the singleton instance
     *
     * @return the general pattern optimizer
     */
    public static GeneralPatternOptimizer getInstance() {
        return THE_INSTANCE;
    }

    private final PatternOptimizer[] specificOptimizers = {
            EqualityPatternOptimizer.getInstance(),
            ContainsTokenPatternOptimizer.getInstance()
    };

    @Override
    public boolean appliesTo(Pattern pattern) {
        return true;
    }

    @Override
    public void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions,
                        Map<Characteristic, Characteristic> characteristics) {
        for (PatternOptimizer optimizer : specificOptimizers) {
            if (optimizer.appliesTo(pattern)) {
                optimizer.process(rule, pattern, preconditions, characteristics);
                return;
            }
        }
    }
}
