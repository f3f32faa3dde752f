// Stand-in for the engine class SimpleMode: only what this project calls.
package net.sf.saxon.trans;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleChain;
import net.sf.saxon.trans.rules.RuleSearchState;
import net.sf.saxon.trans.rules.RuleTarget;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.expr.ComponentBinding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;

public class SimpleMode extends Mode {

    private final List<Rule> rules = new ArrayList<>();

    @Override
    public Rule getRule(Item item, XPathContext context) throws XPathException {
        for (Rule rule : rules) {
            if (rule.matches(item, context)) {
                return rule;
            }
        }
        return null;
    }

    public SimpleMode() {
    }

    public SimpleMode(StructuredQName modeName) {
        super(modeName);
    }

    protected RuleChain genericRuleChain = new RuleChain(null);
    protected RuleChain atomicValueRuleChain = new RuleChain(null);
    protected RuleChain functionItemRuleChain = new RuleChain(null);
    protected RuleChain documentRuleChain = new RuleChain(null);
    protected RuleChain textRuleChain = new RuleChain(null);
    protected RuleChain commentRuleChain = new RuleChain(null);
    protected RuleChain processingInstructionRuleChain = new RuleChain(null);
    protected RuleChain namespaceRuleChain = new RuleChain(null);
    protected RuleChain unnamedElementRuleChain = new RuleChain(null);
    protected RuleChain unnamedAttributeRuleChain = new RuleChain(null);
    protected IntHashMap<RuleChain> namedElementRuleChains = new IntHashMap<>(32);
    protected IntHashMap<RuleChain> namedAttributeRuleChains = new IntHashMap<>(8);
    private final Set<Accumulator> accumulators = new HashSet<>();

    public interface RuleAction {
        void processRule(Rule r) throws XPathException;
    }

    public void processRules(RuleAction action) throws XPathException {
        for (Rule r : rules) {
            action.processRule(r);
        }
    }

    public Set<? extends Accumulator> getAccumulators() {
        return accumulators;
    }

    public Rule makeRule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority,
                         int sequence, int part) {
        return new Rule(pattern, action, precedence, minImportPrecedence, priority, sequence, part);
    }

    protected RuleSearchState makeRuleSearchState(RuleChain chain, XPathContext context) {
        return RuleSearchState.getInstance();
    }

    public RuleChain getNamedRuleChain(XPathContext context, int kind, NamespaceUri uri, String localName) {
        return null;
    }

    protected boolean ruleMatches(Rule r, Item item, XPathContextMajor context, RuleSearchState state)
            throws XPathException {
        return r.isAlwaysMatches() || r.matches(item, context);
    }

    protected void exportUseAccumulators(ExpressionPresenter out) {
    }

    public void computeStreamability() throws XPathException {
    }

    public void invertStreamableTemplates() throws XPathException {
    }

    public void optimizeRules() {
    }

    public void explainTemplateRules(ExpressionPresenter out) throws XPathException {
    }

    public static void allocateBindingSlotsRecursive(PackageData pack, Mode mode, Expression exp,
                                                     List<ComponentBinding> bindings) {
    }
}
