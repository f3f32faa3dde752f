package com.welromex.ee.trans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.pattern.Pattern;

/**
 * A PatternOptimizer recognises one form of template rule pattern and derives from it the
 * preconditions that an item must satisfy for the pattern to match, together with the
 * characteristics of the item that those preconditions test.
 */
public abstract class PatternOptimizer {

    /**
     * Ask whether this optimizer recognises a pattern
     *
     * @param pattern the match pattern of a template rule
     * @return true if {@link #process} can derive preconditions from the pattern
     */
    public abstract boolean appliesTo(Pattern pattern);

    /**
     * Derive the preconditions of a rule from its pattern
     *
     * @param rule            the rule whose pattern is processed
     * @param pattern         the pattern, or a part of it
     * @param preconditions   the preconditions found so far, each with the rules it applies to;
     *                        new preconditions of this rule are added
     * @param characteristics the characteristics found so far, each mapped to itself; new
     *                        characteristics are added
     */
    public abstract void process(RuleEE rule, Pattern pattern,
                                 Map<Precondition, List<RuleEE>> preconditions,
                                 Map<Characteristic, Characteristic> characteristics);

    /**
     * Get the shared instance of a characteristic. If an equal characteristic is already known
     * it is returned, so that preconditions on the same characteristic share one slot;
     * otherwise the supplied one is registered and returned.
     *
     * @param characteristics the characteristics known so far, each mapped to itself
     * @param chic            the characteristic required
     * @return the characteristic to be used
     */
    protected Characteristic allocateCharacteristic(Map<Characteristic, Characteristic> characteristics,
                                                    Characteristic chic) {
        Characteristic existing = characteristics.putIfAbsent(chic, chic);
        return existing == null ? chic : existing;
    }

    /**
     * Record that a rule depends on a precondition. Equal preconditions of different rules are
     * held as one entry listing every rule they apply to.
     *
     * @param rule          the rule
     * @param preconditions the preconditions found so far, each with the rules it applies to
     * @param precondition  the precondition that the rule's pattern implies
     */
    protected void addPrecondition(RuleEE rule, Map<Precondition, List<RuleEE>> preconditions,
                                   Precondition precondition) {
        preconditions.computeIfAbsent(precondition, p -> new ArrayList<>()).add(rule);
    }
}
