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
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.nodetest.NamedXNodePredicate;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleChain;
import net.sf.saxon.trans.rules.RuleSearchState;
import net.sf.saxon.trans.rules.RuleTarget;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.expr.ComponentBinding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;

public class SimpleMode extends Mode {

    @Override
    public Rule getRule(Item item, XPathContext context) throws XPathException {
        XPathContextMajor major = context instanceof XPathContextMajor ? (XPathContextMajor) context : context.newContext();
        Rule best = null;
        if (item instanceof NodeInfo) {
            best = searchChain(getNamedNodeChain((NodeInfo) item, context), item, major, null);
            best = searchChain(getUnnamedNodeChain((NodeInfo) item), item, major, best);
        }
        // Items that are not nodes search only the generic chain here; the atomic-value and
        // function-item chains are never consulted, whereas Saxon searches them for atomic values
        // and functions.
        return searchChain(genericRuleChain, item, major, best);
    }

    private Rule searchChain(RuleChain chain, Item item, XPathContextMajor context, Rule best) throws XPathException {
        if (chain == null) {
            return best;
        }
        RuleSearchState state = makeRuleSearchState(chain, context);
        for (Rule r = chain.head(); r != null && ranksAbove(r, best); r = r.getNext()) {
            if (ruleMatches(r, item, context, state)) {
                return r;
            }
        }
        return best;
    }

    private static boolean ranksAbove(Rule rule, Rule other) {
        if (other == null) {
            return true;
        }
        int rank = rule.compareRank(other);
        return rank > 0 || rank == 0 && rule.getSequence() > other.getSequence();
    }

    public void addRule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority,
                        int sequence, int part) {
        Rule rule = makeRule(pattern, action, precedence, minImportPrecedence, priority, sequence, part);
        RuleChain chain = chainFor(pattern.getItemType());
        Rule previous = null;
        for (Rule r = chain.head(); r != null && ranksAbove(r, rule); r = r.getNext()) {
            previous = r;
        }
        rule.setNext(previous == null ? chain.head() : previous.getNext());
        if (previous == null) {
            chain.setHead(rule);
        } else {
            previous.setNext(rule);
        }
    }

    private RuleChain chainFor(ItemType type) {
        if (type instanceof NamedXNodePredicate) {
            NamedXNodePredicate named = (NamedXNodePredicate) type;
            IntHashMap<RuleChain> chains = named.getNodeKind() == Type.ELEMENT ? namedElementRuleChains : namedAttributeRuleChains;
            if (chains.get(named.getRequiredFingerprint()) == null) {
                chains.put(named.getRequiredFingerprint(), new RuleChain(null));
            }
            return chains.get(named.getRequiredFingerprint());
        }
        // No item type maps to the atomic-value or function-item chain here, so such rules land in
        // the generic chain, unlike Saxon.
        UType u = type.getUType();
        return u.equals(UType.DOCUMENT) ? documentRuleChain
                : u.equals(UType.ELEMENT) ? unnamedElementRuleChain
                : u.equals(UType.ATTRIBUTE) ? unnamedAttributeRuleChain
                : u.equals(UType.TEXT) ? textRuleChain
                : u.equals(UType.COMMENT) ? commentRuleChain
                : u.equals(UType.PI) ? processingInstructionRuleChain
                : u.equals(UType.NAMESPACE) ? namespaceRuleChain
                : genericRuleChain;
    }

    public RuleChain getNamedNodeChain(NodeInfo node, XPathContext context) {
        return getNamedRuleChain(context, node.getNodeKind(), node.getNamespaceUri(), node.getLocalPart());
    }

    public RuleChain getUnnamedNodeChain(NodeInfo node) {
        switch (node.getNodeKind()) {
            case Type.DOCUMENT:
                return documentRuleChain;
            case Type.ELEMENT:
                return unnamedElementRuleChain;
            case Type.ATTRIBUTE:
                return unnamedAttributeRuleChain;
            case Type.TEXT:
                return textRuleChain;
            case Type.COMMENT:
                return commentRuleChain;
            case Type.PROCESSING_INSTRUCTION:
                return processingInstructionRuleChain;
            default:
                return namespaceRuleChain;
        }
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
    /**
     * Nothing adds to this set here, so getAccumulators always gives an empty set.
     */
    private final Set<Accumulator> accumulators = new HashSet<>();

    public interface RuleAction {
        void processRule(Rule r) throws XPathException;
    }

    public void processRules(RuleAction action) throws XPathException {
        List<RuleChain> chains = new ArrayList<>(List.of(documentRuleChain, unnamedElementRuleChain,
                unnamedAttributeRuleChain, textRuleChain, commentRuleChain, processingInstructionRuleChain,
                namespaceRuleChain, genericRuleChain, atomicValueRuleChain, functionItemRuleChain));
        chains.addAll(namedElementRuleChains.valueSet());
        chains.addAll(namedAttributeRuleChains.valueSet());
        for (RuleChain chain : chains) {
            for (Rule r = chain.head(); r != null; r = r.getNext()) {
                action.processRule(r);
            }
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
        int fingerprint = context.getConfiguration().getNamePool().getFingerprint(uri, localName);
        return kind == Type.ELEMENT ? namedElementRuleChains.get(fingerprint)
                : kind == Type.ATTRIBUTE ? namedAttributeRuleChains.get(fingerprint) : null;
    }

    protected boolean ruleMatches(Rule r, Item item, XPathContextMajor context, RuleSearchState state)
            throws XPathException {
        return r.isAlwaysMatches() || r.matches(item, context);
    }

    /**
     * From here on the methods have empty bodies, so no accumulator export, streamability
     * analysis, rule inversion, rule optimization, rule explanation or slot allocation happens,
     * all of which Saxon performs.
     */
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
