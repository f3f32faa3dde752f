/*
 * Checks that an optimized ModeEE picks the same rule as a plain ModePE while running fewer
 * pattern tests. Twenty-five rules are built whose element tests log their rule number into tried,
 * and whose predicates are decided by Java tests while the XPath predicate expressions stay
 * attached for the mode to analyse. Both modes get the rules in a shuffled order. For each item
 * element of a DOM document the plain mode's choice is the expected rule, and the test compares
 * the optimized mode's choice and the rules it actually tried. It also checks a node that no rule
 * matches, and that a short rule chain gets no optimization data.
 */
package com.welromex.ee.trans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.welromex.trans.ModePE;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.OperatorSymbol;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.Contains;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleChain;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.gnode.NodeKindType;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.UntypedAtomicValue;

class ModeEETest {

    private final Configuration config = new Processor(true).getUnderlyingConfiguration();
    /**
     * Rule numbers in the order their element tests ran; cleared before each optimized lookup.
     */
    private final List<Integer> tried = new ArrayList<>();

    /** @name, or number(@name), as the compiler hands the operand of a predicate over. */
    private static final class Att extends Expression {
        final String name;
        final boolean number;

        Att(String name, boolean number) {
            this.name = name;
            this.number = number;
        }

        @Override
        public SequenceIterator iterate(XPathContext context) {
            String value = att((NodeInfo) context.getContextItem(), name);
            // An absent attribute gives "", which becomes NaN in number mode, so number(@n) = 2 is
            // false where there is no n; in string mode the value is untypedAtomic.
            return number ? new DoubleValue(value.isEmpty() ? Double.NaN : Double.parseDouble(value)).iterate()
                    : new UntypedAtomicValue(value).iterate();
        }

        @Override
        public ItemType getItemType() {
            return number ? BuiltInAtomicType.DOUBLE : BuiltInAtomicType.UNTYPED_ATOMIC;
        }

        @Override
        protected int computeCardinality() {
            return StaticProperty.EXACTLY_ONE;
        }

        @Override
        public boolean equals(Object other) {
            // Equality and hash use only the attribute name, so @n and number(@n) expressions
            // compare equal.
            return other instanceof Att && ((Att) other).name.equals(name);
        }

        @Override
        protected int computeHashCode() {
            return name.hashCode();
        }
    }

    private static String att(NodeInfo node, String name) {
        String value = node.getAttributeValue(NamespaceUri.NULL, name);
        // A missing attribute reads as the empty string, both here and in the Java tests.
        return value == null ? "" : value;
    }

    /** An element pattern; matching patterns is the engine's work, done here in Java and logged. */
    private Pattern element(int rule, String name) {
        return new NodeTestPattern(NodeKindType.ELEMENT) {
            @Override
            public boolean matches(Item item, XPathContext context) {
                // Negative rule numbers, as for the list pattern, are not logged.
                if (rule >= 0) {
                    tried.add(rule);
                }
                // A null name matches any element.
                return item != null && (name == null || ((NodeInfo) item).getLocalPart().equals(name));
            }
        };
    }

    private Pattern where(int rule, Expression predicate, Predicate<NodeInfo> test) {
        Pattern base = element(rule, null);
        return new BasePatternWithPredicate(base, predicate) {
            @Override
            public boolean matches(Item item, XPathContext context) throws XPathException {
                // The predicate expression only goes to the superclass; matching runs the base
                // element test, which logs the rule, and then the Java test.
                return base.matches(item, context) && test.test((NodeInfo) item);
            }
        };
    }

    /** Rules 0-14 item[@type = 'tK'], 15-17 list/item, 18-20 item[number(@n) = 2], 21-23 item[contains(@class, ' red ')], 24 item. */
    private List<Pattern> patterns() {
        List<Pattern> patterns = new ArrayList<>();
        Pattern list = element(-1, "list");
        for (int j = 0; j < 24; j++) {
            // Cycles through t0 to t4, so rules 3, 8 and 13 all test type = 't3'.
            String type = "t" + j % 5;
            SystemFunctionCall contains = new SystemFunctionCall(new Contains(), new Expression[]{new Att("class", false), new StringLiteral(" red ")});
            // The contains call gets a static context; it is used only for rules 21 to 23.
            contains.setRetainedStaticContext(new RetainedStaticContext());
            // Rules 15 to 17 match any element whose parent is a list element.
            patterns.add(j < 15 ? where(j, new GeneralComparison(new Att("type", false), OperatorSymbol.EQUALS, new StringLiteral(type)),
                                        n -> att(n, "type").equals(type))
                    : j < 18 ? new AncestorQualifiedPattern(element(j, null), list, AxisInfo.PARENT)
                    : j < 21 ? where(j, new GeneralComparison(new Att("n", true), OperatorSymbol.EQUALS, Literal.makeLiteral(new Int64Value(2))),
                                     n -> att(n, "n").equals("2"))
                    : where(j, contains, n -> att(n, "class").contains(" red ")));
        }
        patterns.add(element(24, "item"));
        return patterns;
    }

    @Test
    void preconditionsSkipRulesThatCannotMatchAndPickTheRuleOfPlainOrder() throws Exception {
        StructuredQName name = new StructuredQName("", NamespaceUri.NULL, "m");
        // The configuration makes ModePE modes, so ModeEE is constructed directly.
        assertEquals(ModePE.class, config.makeMode(name, null).getClass());
        ModeEE mode = new ModeEE(name, null);
        ModePE plain = new ModePE(name);
        // added out of order; rules with predicates have priority 0.5, the later declared first; item has 0
        List<Pattern> patterns = patterns();
        for (int k = 0; k < 25; k++) {
            // 7 and 25 share no factor, so k*7 mod 25 visits every index from 0 to 24 exactly
            // once: 0, 7, 14, 21, 3 and so on.
            int j = k * 7 % 25;
            // Position 24-j makes a lower rule number the later declaration, which wins at equal
            // priority: rule 3 beats rules 8 and 13, and any predicate rule beats rule 24, whose
            // priority is 0.
            mode.addRule(patterns.get(j), null, 0, 0, j == 24 ? 0 : 0.5, 24 - j, 0);
            plain.addRule(patterns.get(j), null, 0, 0, j == 24 ? 0 : 0.5, 24 - j, 0);
        }
        // Builds the data that getRule uses to skip rules.
        mode.optimizeRules();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<r><list><item type='t3'/><item/></list>"
                + "<other><item type='zz' n='2'/><item class='a red b'/><item class='red'/></other></r>")));
        NodeList items = doc.getElementsByTagName("item");
        // Expected picks for the five items in document order: t3 in list, bare item in list,
        // n='2', class 'a red b', and class 'red'.
        int[] picks = {3, 15, 18, 21, 24};
        // Only the picked rule is tried for the first four items, even though rules 0 to 2 rank
        // above rule 3 for the first. For class 'red', which lacks ' red ', rules 21 to 23 are
        // tried and rejected before rule 24, and rules 0 to 20 never run their tests.
        List<List<Integer>> triedWithPreconditions = List.of(List.of(3), List.of(15), List.of(18), List.of(21), List.of(21, 22, 23, 24));
        for (int i = 0; i < picks.length; i++) {
            NodeInfo node = new DOMNodeWrapper(items.item(i));
            XPathContextMajor context = new Controller(config).newXPathContext();
            // The node becomes the context item, which Att reads when a predicate is evaluated.
            context.setCurrentIterator(new ManualIterator(node));
            // The plain mode's choice is the reference for the optimized one.
            Rule expected = plain.getRule(node, context);
            assertEquals(picks[i], patterns.indexOf(expected.getPattern()));
            tried.clear();
            assertEquals(expected.getPattern(), mode.getRule(node, context).getPattern());
            assertEquals(triedWithPreconditions.get(i), tried);
        }
        NodeInfo list = new DOMNodeWrapper(doc.getElementsByTagName("list").item(0));
        XPathContextMajor context = new Controller(config).newXPathContext();
        context.setCurrentIterator(new ManualIterator(list));
        // The list element has no type, n or class attribute and no list parent, and is not named
        // item, so no rule applies.
        assertNull(mode.getRule(list, context));

        // a chain of fewer than ten rules keeps the plain search
        RuleChain shortChain = new RuleChain(mode.makeRule(element(0, null), null, 0, 0, 0, 0, 0));
        mode.optimizeRuleChain(shortChain);
        assertFalse(shortChain.hasOptimizationData());
    }
}
