package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.AtomicValue;

/**
 * A switch expression: a choice among actions in which every condition compares one common value
 * with a constant. The action is found by looking up the common value in a hash index of the
 * constants, instead of testing the conditions one by one; if no constant matches, the default
 * action is taken.
 */
public class SwitchExpression extends Expression {

    /**
     * Match keys are made without a dynamic context, so the same implicit timezone is used when
     * the index is built and when it is searched.
     */
    private static final int KEY_TIMEZONE = 0;
    private static final int KEY_SPEC_VERSION = 31;

    private final SwitchCaseInfo info;

    /**
     * The parts of a switch expression: the common value, the constant and action of each case in
     * order, the default action, and the collation used to compare strings.
     */
    public static class SwitchCaseInfo {
        public StringCollator collation;
        public Expression commonlhs;
        public Expression defaultAction;
        public List<AtomicValue> values = new ArrayList<>();
        public List<Expression> actions = new ArrayList<>();
        private final Map<AtomicMatchKey, Integer> index = new HashMap<>();

        /**
         * Build the index from the match key of each constant to the number of its case. When two
         * cases have equal constants, the first of them is kept, as in a sequence of conditions.
         */
        public void makeIndex() {
            index.clear();
            for (int i = 0; i < values.size(); i++) {
                index.putIfAbsent(values.get(i).getXPathMatchKey(collation, KEY_TIMEZONE, KEY_SPEC_VERSION), i);
            }
        }
    }

    /**
     * Create a switch expression
     *
     * @param info the parts of the expression, with the index already built
     */
    public SwitchExpression(SwitchCaseInfo info) {
        this.info = info;
    }

    /**
     * Select the action for the current value of the common expression
     *
     * @param context the dynamic context
     * @return the matching action, or the default action (possibly null) if none matches
     * @throws XPathException if evaluating the common expression fails
     */
    private Expression selectAction(XPathContext context) throws XPathException {
        AtomicValue value = (AtomicValue) info.commonlhs.evaluateItem(context);
        if (value != null) {
            Integer caseNumber = info.index.get(value.getXPathMatchKey(info.collation, KEY_TIMEZONE, KEY_SPEC_VERSION));
            if (caseNumber != null) {
                return info.actions.get(caseNumber);
            }
        }
        return info.defaultAction;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Expression action = selectAction(context);
        return action == null ? EmptyIterator.INSTANCE : action.iterate(context);
    }

    @Override
    public void process(Outputter output, XPathContext context) throws XPathException {
        Expression action = selectAction(context);
        if (action != null) {
            action.process(output, context);
        }
    }

    @Override
    public String getExpressionName() {
        return "switch";
    }

    /**
     * Export as a "switch" element holding the collation, the common value, one "case" element for
     * each case and the default action: the form read back by the package loader.
     */
    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("switch", this);
        out.emitAttribute("coll", info.collation.getCollationURI());
        out.setChildRole("value");
        info.commonlhs.export(out);
        for (int i = 0; i < info.values.size(); i++) {
            out.startElement("case");
            Literal.makeLiteral(info.values.get(i)).export(out);
            info.actions.get(i).export(out);
            out.endElement();
        }
        if (info.defaultAction != null) {
            out.setChildRole("default");
            info.defaultAction.export(out);
        }
        out.endElement();
    }
}
