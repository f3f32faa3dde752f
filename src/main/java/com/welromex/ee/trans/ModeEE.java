package com.welromex.ee.trans;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.trans.ModePE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleChain;
import net.sf.saxon.trans.rules.RuleSearchState;
import net.sf.saxon.trans.rules.RuleTarget;
import net.sf.saxon.type.Type;

/**
 * Mode that adds precondition-based rule search for long rule chains, plus streamability checks
 * and inversion for template rules.
 */
public class ModeEE extends ModePE {

    /**
     * Create a Mode, supplying the StructuredQName that identifies it
     *
     * @param modeName     the name of the mode, or the special name Mode#UNNAMED for the
     *                     unnamed mode
     * @param compilerInfo the compiler information (not used)
     */

    public ModeEE(StructuredQName modeName, CompilerInfo compilerInfo) {
        super(modeName);
        init();
    }

    private void init() {
    }

    /**
     * Ensure the accumulators used in this mode are listed in the compiled template rule.
     *
     * @param out the exporter
     */
    @Override
    protected void exportUseAccumulators(ExpressionPresenter out) {
        Set<? extends Accumulator> accumulators = getAccumulators();
        // A null or empty set emits no useAcc attribute at all.
        if (accumulators == null || accumulators.isEmpty()) {
            return;
        }
        StringBuilder fsb = new StringBuilder(256);
        for (Accumulator acc : accumulators) {
            String name = acc.getAccumulatorName().getEQName();
            // Names are separated by single spaces with none leading or trailing, for example "a b
            // c".
            if (fsb.length() != 0) {
                fsb.append(" ");
            }
            fsb.append(name);
        }
        out.emitAttribute("useAcc", fsb.toString());
    }

    @Override
    public Rule makeRule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority,
                         int sequence, int part) {
        return new RuleEE(pattern, action, precedence, minImportPrecedence, priority, sequence, part);
    }
    
    
    @Override
    protected RuleSearchState makeRuleSearchState(RuleChain chain, XPathContext context) {
        // Only chains given data by optimizeRuleChain() get a PreconditionMatcher; all others use
        // the plain search state.
        if (chain.hasOptimizationData()) {
            return new PreconditionMatcher(chain, context);
        } else {
            return RuleSearchState.getInstance();
        }
    }

    public RuleChain getNamedNodeChain(NodeInfo node, XPathContext context) {
        // Nodes with a fingerprint use the fingerprint-keyed maps; others are looked up by
        // namespace URI and local name. Only elements and attributes have named chains, and any
        // other kind gives null.
        if (node.hasFingerprint()) {
            switch (node.getNodeKind()) {
                case Type.ELEMENT:
                    return namedElementRuleChains.get(node.getFingerprint());
                case Type.ATTRIBUTE:
                    return namedAttributeRuleChains.get(node.getFingerprint());
                default:
                    return null;
            }
        } else {
            switch (node.getNodeKind()) {
                case Type.ATTRIBUTE:
                case Type.ELEMENT:
                    return getNamedRuleChain(context, node.getNodeKind(), node.getNamespaceUri(), node.getLocalPart());
                default:
                    return null;
            }
        }
    }

    public RuleChain getUnnamedNodeChain(NodeInfo node) {
        switch (node.getNodeKind()) {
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
            case Type.DOCUMENT:
                return documentRuleChain;
            case Type.NAMESPACE:
                return namespaceRuleChain;
            default:
                // All seven node kinds are covered, so reaching here means the node kind is
                // outside Type's node kinds.
                throw new AssertionError("Unknown node kind");
        }
    }

    @Override
    protected boolean ruleMatches(Rule r, Item item, XPathContextMajor context,
                RuleSearchState ruleSearchState) throws XPathException {
        // This parses as a || (b && c). An always-matching rule skips both checks, and a failed
        // precondition skips the full pattern match.
        return r.isAlwaysMatches() ||
                ruleSearchState.checkPreconditions(r) && r.matches(item, context);
    }

    /**
     * Compute the streamability of the template rules in this Mode.
     *
     * @throws XPathException if a template rule is found not to be streamable
     */

    @Override
    public void computeStreamability() throws XPathException {
        // Every rule body is assessed against DEFAULT, meaning any item with a striding posture. A
        // free-ranging sweep or a roaming posture fails, with all reasons joined, for example "...
        // is not streamable. R1. R2. ".
        processRules(r -> {
            TemplateRuleEE t = (TemplateRuleEE) r.getAction();
            List<String> reasons = new ArrayList<>();
            PostureAndSweep ps = Streamability.getStreamability(t.getBody(),
                    ContextItemStaticInfoEE.DEFAULT, reasons);
            Sweep sweep = ps.getSweep();
            if (sweep == Sweep.FREE_RANGING || ps.getPosture() == Posture.ROAMING) {
                StringBuilder message = new StringBuilder("Stylesheet packaging problem: reloaded template with match = " +
                        t.getMatchPattern().toShortString() + " is not streamable. ");
                for (String reason : reasons) {
                    message.append(reason).append(". ");
                }
                throw new XPathException(message.toString());
            }
        });
    }

    @Override
    public void invertStreamableTemplates() throws XPathException {
        // First pass: analyze any body not yet analyzed, and make the whole mode non-streamable if
        // one template is not declared streamable. The second pass re-tests isDeclaredStreamable()
        // because this pass may call setStreamable(false).
        if (isDeclaredStreamable()) {
            processRules(r -> {
                TemplateRuleEE t = (TemplateRuleEE)r.getAction();
                if (t.getBody() != null) {
                    // Check for streamability if it hasn't (yet) been analyzed
                    if (Streamability.getPostureAndSweepIfKnown(t.getBody()) == null) {
                        if (!t.isActuallyStreamable(new ArrayList<String>())) {
                            throw new XPathException("Template rule is not streamable", "XTSE3430", t);
                        }
                    }

                    if (!t.isDeclaredStreamable()) {
                        setStreamable(false);
                    }

                }
            });
        }
        // Invert streamable templates
        if (isDeclaredStreamable()) {
            processRules(r -> {
                TemplateRuleEE t = (TemplateRuleEE) r.getAction();
                if (t.getBody() != null) {
                    Sweep sweep = Streamability.getSweep(t.getBody());
                    // Only bodies with a consuming sweep are inverted.
                    if (sweep == Sweep.CONSUMING) {
                        t.makeInversion();
                    }
                }
            });
        }
    }


    /**
     * Optimize a mode to improve pattern matching
     *
     */

    @Override
    public void optimizeRules() {

        // Every chain is passed in; chains too short to optimize return at once.
        optimizeRuleChain(documentRuleChain);
        optimizeRuleChain(unnamedElementRuleChain);
        for (RuleChain chain : namedElementRuleChains.valueSet()) {
            optimizeRuleChain(chain);
        }
        optimizeRuleChain(unnamedAttributeRuleChain);
        for (RuleChain chain : namedAttributeRuleChains.valueSet()) {
            optimizeRuleChain(chain);
        }
        optimizeRuleChain(textRuleChain);
        optimizeRuleChain(commentRuleChain);
        optimizeRuleChain(processingInstructionRuleChain);
        optimizeRuleChain(namespaceRuleChain);
        optimizeRuleChain(genericRuleChain);
        optimizeRuleChain(atomicValueRuleChain);
        optimizeRuleChain(functionItemRuleChain);
    }

    public void optimizeRuleChain(RuleChain chain) {
        // Chains with fewer than 10 rules keep a null optimizationData, so makeRuleSearchState()
        // uses the plain search state for them.
        if (chain.getLength() < 10) {
            // rule chains with fewer than 10 rules are not optimized
            return;
        }
        Map<Precondition, List<RuleEE>> preconditions = new HashMap<>();
        Map<Characteristic, Characteristic> characteristics = new HashMap<>();
        // Rules are visited in chain order, so each precondition's rule list follows chain order.
        for (Rule r = chain.head(); r != null; r = r.getNext()) {
            computeCandidatePreconditions(((RuleEE) r), preconditions, characteristics);
        }
        preconditions = filterPreconditions(chain, preconditions);
        // Slots are allocated only when there are more than 4 preconditions or more than 4
        // characteristics; otherwise the chain is left unoptimized.
        if (preconditions.size() > 4 || characteristics.size() > 4) {
            // only do precondition matching if it's worth it
            allocatePreconditionSlots(preconditions);
            allocateCharacteristicSlots(characteristics);
            chain.optimizationData = new RuleChainOptimizationData(
                    preconditions, characteristics.keySet());
        }
    }

    /**
     * Holds the filtered preconditions with their rules, plus every characteristic collected for
     * the chain.
     */
    public record RuleChainOptimizationData(Map<Precondition, List<RuleEE>> preconditions,
        Set<Characteristic> characteristics) {};

    /**
     * For a given rule in a rule chain, construct a list of conditions that are precomputable
     * given the node being processed, and that must be true
     * if the rule matches.
     * Preconditions and their associated characteristics are added to the {@code preconditions} and {@code characteristics}
     * maps in the form required for computing lookup tables, but with slot numbers not yet allocated
     * @param rule the rule for which preconditions are required
     * @param preconditions a map to be populated with preconditions keyed by the precondition itself;
     *                      the value is a list of the rules to which that precondition applies. The
     *                      map is populated with any new preconditions required for this rule. The map
     *                      is not cleared before adding the entries for this rule.
     * @param characteristics used to build a map of characteristics actually required for the processing
     *                        of these preconditions. Characteristics that are not required will not
     *                        be computed. At allocation time each characteristic is allocated a unique
     *                        slot number; the value to which a key maps in this map is that unique
     *                        key, but it doesn't matter what the value is, so we map it to itself.
     */

    private void computeCandidatePreconditions(
            RuleEE rule,
            Map<Precondition, List<RuleEE>> preconditions,
            Map<Characteristic, Characteristic> characteristics) {

        Pattern pattern = rule.getPattern();
        GeneralPatternOptimizer.getInstance().process(rule, pattern, preconditions, characteristics);
    }

    /**
     * Remove candidate preconditions that are satisfied by too few or too many of the rules in a given
     * rule chain
     * @param chain the rule chain being optimized
     * @param candidates the list of candidate preconditions
     * @return the list of preconditions selected for search
     */

    private Map<Precondition, List<RuleEE>> filterPreconditions(RuleChain chain, Map<Precondition, List<RuleEE>> candidates) {
        Map<Precondition, List<RuleEE>> result = new HashMap<>();
        int chainLength = chain.getLength();
        for (Map.Entry<Precondition, List<RuleEE>> entry : candidates.entrySet()) {
            int numRules = entry.getValue().size();
            // For example, in a chain of 12 rules a precondition is kept when 3 to 9 rules carry
            // it, and dropped when 2 or 10 do. Since the chain has at least 10 rules, this range
            // is never empty.
            if (numRules >= 3 && numRules <= chainLength - 3) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Allocate a slot number for each distinct condition appearing in the rules,
     * and associate that slot number with (i) the condition itself, (ii) the list
     * of rules to which it applies.
     */

    private void allocatePreconditionSlots(Map<Precondition, List<RuleEE>> conditions) {
        // Slot numbers are dense from 0, assigned in the map's iteration order.
        int slot = 0;
        for (Map.Entry<Precondition, List<RuleEE>> entry : conditions.entrySet()) {
            entry.getKey().setSlotNumber(slot++);
            for (RuleEE rule : entry.getValue()) {
                // Each rule records every precondition it depends on, so the search state can
                // check them per rule.
                rule.addPrecondition(entry.getKey());
            }
        }
    }

    /**
     * Allocate a slot number for each distinct characteristic needed for calculating preconditions,
     * and associate the slot number with the characteristic itself.
     */

    private void allocateCharacteristicSlots(Map<Characteristic, Characteristic> characteristics) {
        int slot = 0;
        for (Characteristic chic : characteristics.keySet()) {
            chic.setSlotNumber(slot++);
        }
    }


    public static List<Rule> listRules(final RuleChain chain) {
        // A null chain gives an empty list.
        Rule r = chain == null ? null : chain.head();
        ArrayList<Rule> result = new ArrayList<Rule>();
        while (r != null) {
            result.add(r);
            r = r.getNext();
        }
        return result;
    }

    /**
     * Returns true when chain1's current rule should come first: either it has the higher rank, or
     * ranks are equal and its sequence is not lower. A tie on both favours chain1, a null chain1
     * gives false, and a null chain2 gives true.
     */
    protected static boolean useFirst(Rule chain1, Rule chain2) {
        if (chain1 == null) {
            return false;
        }
        if (chain2 == null) {
            return true;
        }
        int rank = chain1.compareRank(chain2);
        if (rank > 0) {
            return true;
        }
        if (rank == 0) {
            return chain1.getSequence() >= chain2.getSequence();
        }
        return false;
    }

    /**
     * Merges two chains into one list without reordering either chain. The result is fully ordered
     * only when both inputs are already in rank-then-sequence order. Unlike listRules, both chains
     * must be non-null.
     */
    public static List<Rule> orderRules(
            RuleChain chain1,
            RuleChain chain2) {
        ArrayList<Rule> result = new ArrayList<Rule>();
        Rule r1 = chain1.head();
        Rule r2 = chain2.head();
        while (r1 != null || r2 != null) {
            if (useFirst(r1, r2)) {
                result.add(r1);
                r1 = r1.getNext();
            } else {
                result.add(r2);
                r2 = r2.getNext();
            }
        }
        return result;
    }

    /**
     * If diagnostic explanation of template rules was requested, output information about
     * template rules in this mode.
     *
     * @throws XPathException if a failure occurs producing the explanation
     */
    @Override
    public void explainTemplateRules(ExpressionPresenter out) throws XPathException {
        super.explainTemplateRules(out);
    }

    /**
     * Returns the node-kind test syntax; kinds not listed give an empty string.
     */
    public static String typeName(int type) {
        switch (type) {
            case Type.DOCUMENT:
                return "document-node()";
            case Type.ELEMENT:
                return "element()";
            case Type.ATTRIBUTE:
                return "attribute()";
            case Type.COMMENT:
                return "comment()";
            case Type.PROCESSING_INSTRUCTION:
                return "processing-instruction()";
            case Type.TEXT:
                return "text()";
            case Type.NAMESPACE:
                return "namespace-node()";
            default:
                return "";
        }
    }


}
