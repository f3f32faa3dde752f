package com.welromex.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.Item;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceExtent;

/**
 * The xsl:array-member instruction: wraps the value of its content in a value record, a map with the
 * single entry "value", so that the containing xsl:array makes the whole value one member.
 */
public class ArrayMemberInstr extends Expression {

    private final Operand contentOp;

    /**
     * Create the instruction
     *
     * @param content the expression giving the value of the member
     */
    public ArrayMemberInstr(Expression content) {
        contentOp = new Operand(this, content, OperandRole.INSPECT);
    }

    /**
     * Get the expression giving the value of the member
     *
     * @return the content expression
     */
    public Expression getContent() {
        return contentOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(contentOp);
    }

    @Override
    public ItemType getItemType() {
        return MapType.ANY_MAP_TYPE;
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
        DictionaryMap record = new DictionaryMap();
        record.initialPut(ArrayInstr.VALUE, SequenceExtent.from(getContent().iterate(context)));
        return record;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        ArrayMemberInstr exp = new ArrayMemberInstr(getContent().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "arrayMember";
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("arrayMember", this);
        getContent().export(out);
        out.endElement();
    }
}
