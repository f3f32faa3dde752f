package com.welromex.trans;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.ma.arrays.ArrayItemType;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceExtent;

/**
 * The xsl:array instruction. With a for-each expression, the select expression is evaluated once for
 * each item that for-each selects, with that item as context item, and each result becomes one member.
 * Without one, each item of the select expression becomes one member, except that a value record made
 * by xsl:array-member contributes its whole value as one member.
 */
public class ArrayInstr extends Expression {

    /**
     * The key of the single entry of a value record
     */
    static final String VALUE = "value";

    private final Operand forEachOp;
    private final Operand selectOp;

    /**
     * Create the instruction
     *
     * @param forEach the expression whose items each give one member, or null
     * @param select  the expression giving the members, or the value of each member
     */
    public ArrayInstr(Expression forEach, Expression select) {
        forEachOp = forEach == null ? null : new Operand(this, forEach, OperandRole.FOCUS_CONTROLLING_SELECT);
        selectOp = new Operand(this, select, forEach == null ? OperandRole.INSPECT : OperandRole.FOCUS_CONTROLLED_ACTION);
    }

    /**
     * Get the for-each expression
     *
     * @return the for-each expression, or null if there is none
     */
    public Expression getForEach() {
        return forEachOp == null ? null : forEachOp.getChildExpression();
    }

    /**
     * Get the select expression
     *
     * @return the select expression
     */
    public Expression getSelect() {
        return selectOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return forEachOp == null ? operandList(selectOp) : operandList(forEachOp, selectOp);
    }

    @Override
    public ItemType getItemType() {
        return ArrayItemType.ANY_ARRAY_TYPE;
    }

    @Override
    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    @Override
    public int getImplementationMethod() {
        return Expression.EVALUATE_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        List<GroundedValue> members = new ArrayList<>();
        if (getForEach() == null) {
            SequenceIterator iter = getSelect().iterate(context);
            Item item;
            while ((item = iter.next()) != null) {
                members.add(memberValue(item));
            }
        } else {
            XPathContextMinor c2 = context.newMinorContext();
            FocusIterator focus = new FocusTrackingIterator(getForEach().iterate(context));
            c2.setCurrentIterator(focus);
            while (focus.next() != null) {
                members.add(SequenceExtent.from(getSelect().iterate(c2)));
            }
        }
        return new SimpleArrayItem(members);
    }

    /**
     * Get the member contributed by one item: the value of a value record, otherwise the item itself
     */
    private static GroundedValue memberValue(Item item) {
        if (item instanceof MapItem) {
            Iterator<KeyValuePair> pairs = ((MapItem) item).keyValuePairs().iterator();
            if (pairs.hasNext()) {
                KeyValuePair first = pairs.next();
                if (!pairs.hasNext() && first.key().getStringValue().equals(VALUE)) {
                    return first.value();
                }
            }
        }
        return item;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        Expression forEach = getForEach();
        ArrayInstr exp = new ArrayInstr(forEach == null ? null : forEach.copy(rebindings), getSelect().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "arrayInstr";
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("arrayInstr", this);
        if (getForEach() != null) {
            out.setChildRole("forEach");
            getForEach().export(out);
        }
        out.setChildRole("select");
        getSelect().export(out);
        out.endElement();
    }
}
