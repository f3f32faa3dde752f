package com.welromex.ee.trans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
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
import net.sf.saxon.pattern.nodetest.NodeTestStar;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleChain;
import net.sf.saxon.trans.rules.RuleSearchState;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.UntypedAtomicValue;

class ModeEETest {

    private final Configuration config = new Processor(true).getUnderlyingConfiguration();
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
            return other instanceof Att && ((Att) other).name.equals(name);
        }

        @Override
        protected int computeHashCode() {
            return name.hashCode();
        }
    }

    private static String att(NodeInfo node, String name) {
        String value = node.getAttributeValue(NamespaceUri.NULL, name);
        return value == null ? "" : value;
    }

    /** An element pattern; matching patterns is the engine's work, done here in Java and logged. */
    private Pattern element(int rule, String name) {
        return new NodeTestPattern(new NodeTestStar(Type.ELEMENT)) {
            @Override
            public boolean matches(Item item, XPathContext context) {
                if (rule >= 0) {
                    tried.add(rule);
                }
                return item != null && (name == null || ((NodeInfo) item).getLocalPart().equals(name));
            }
        };
    }

    private Pattern where(int rule, Expression predicate, Predicate<NodeInfo> test) {
        Pattern base = element(rule, null);
        return new BasePatternWithPredicate(base, predicate) {
            @Override
            public boolean matches(Item item, XPathContext context) throws XPathException {
                return base.matches(item, context) && test.test((NodeInfo) item);
            }
        };
    }

    private static final class Linked extends RuleEE {
        Linked(Pattern pattern, int sequence, Rule next) {
            super(pattern, null, 0, 0, 0, sequence, 0);
            this.next = next;
        }
    }

    /** Rules 0-14 item[@type = 'tK'], 15-17 list/item, 18-20 item[number(@n) = 2], 21-23 item[contains(@class, ' red ')], 24 item. */
    private RuleChain chain() {
        Pattern list = element(-1, "list");
        Rule next = new Linked(element(24, null), 24, null);
        for (int j = 23; j >= 0; j--) {
            String type = "t" + j % 5;
            SystemFunctionCall contains = new SystemFunctionCall(new Contains(), new Expression[]{new Att("class", false), new StringLiteral(" red ")});
            contains.setRetainedStaticContext(new RetainedStaticContext());
            Pattern p = j < 15 ? where(j, new GeneralComparison(new Att("type", false), OperatorSymbol.EQUALS, new StringLiteral(type)),
                                       n -> att(n, "type").equals(type))
                    : j < 18 ? new AncestorQualifiedPattern(element(j, null), list, AxisInfo.PARENT)
                    : j < 21 ? where(j, new GeneralComparison(new Att("n", true), OperatorSymbol.EQUALS, Literal.makeLiteral(new Int64Value(2))),
                                     n -> att(n, "n").equals("2"))
                    : where(j, contains, n -> att(n, "class").contains(" red "));
            next = new Linked(p, j, next);
        }
        return new RuleChain(next);
    }

    @Test
    void preconditionsSkipRulesThatCannotMatchAndPickTheRuleOfPlainOrder() throws Exception {
        StructuredQName name = new StructuredQName("", NamespaceUri.NULL, "m");
        assertEquals(ModePE.class, config.makeMode(name, null).getClass());
        ModeEE mode = new ModeEE(name, null);
        RuleChain chain = chain();
        mode.optimizeRuleChain(chain);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        NodeList items = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<r><list><item type='t3'/><item/></list>"
                + "<other><item type='zz' n='2'/><item class='a red b'/><item class='red'/></other></r>")))
                .getElementsByTagName("item");
        int[] picks = {3, 15, 18, 21, 24};
        List<List<Integer>> triedWithPreconditions = List.of(List.of(3), List.of(15), List.of(18), List.of(21), List.of(21, 22, 23, 24));
        for (int i = 0; i < picks.length; i++) {
            NodeInfo node = new DOMNodeWrapper(items.item(i));
            XPathContextMajor context = new Controller(config).newXPathContext();
            context.setCurrentIterator(new ManualIterator(node));
            Rule plain = chain.head();
            while (!plain.matches(node, context)) {
                plain = plain.getNext();
            }
            tried.clear();
            RuleSearchState state = mode.makeRuleSearchState(chain, context);
            Rule picked = chain.head();
            while (!mode.ruleMatches(picked, node, context, state)) {
                picked = picked.getNext();
            }
            assertEquals(picks[i], plain.getSequence());
            assertEquals(plain, picked);
            assertEquals(triedWithPreconditions.get(i), tried);
        }

        // a chain of fewer than ten rules keeps the plain search
        RuleChain shortChain = new RuleChain(new Linked(element(0, null), 0, null));
        mode.optimizeRuleChain(shortChain);
        assertFalse(shortChain.hasOptimizationData());
    }
}
