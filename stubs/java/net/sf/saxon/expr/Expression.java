// Stand-in for the engine class Expression: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.type.SchemaType;

import net.sf.saxon.value.SequenceType;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.EmptyUnicodeString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.Configuration;

public abstract class Expression {

    public static final IntegerValue MAX_SEQUENCE_LENGTH = new Int64Value(Integer.MAX_VALUE);

    private Location location;
    private RetainedStaticContext retainedStaticContext;

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        retainedStaticContext = rsc;
    }

    /**
     * This default always throws in the stub, and evaluateItem and process both call it, so any
     * subclass that overrides none of them fails when evaluated; the engine's base class instead
     * builds iteration from evaluateItem for single-item expressions.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        throw new XPathException(getClass().getSimpleName() + " is evaluated by the host engine");
    }

    public static final int EVALUATE_METHOD = 1;
    public static final int ITERATE_METHOD = 2;
    public static final int PROCESS_METHOD = 4;

    public ItemType getItemType() {
        return AnyItemType.getInstance();
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    /**
     * This is recomputed on every call in the stub, as are getDependencies and
     * getSpecialProperties, while the engine computes these static properties once and caches
     * them.
     */
    public int getCardinality() {
        return computeCardinality();
    }

    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    /**
     * This returns the same object rather than a new tree, so a copy shares operands and parent
     * link with the original; in the engine, copy is abstract and each subclass builds a fresh
     * expression.
     */
    public Expression copy(RebindingMap rebindings) {
        return this;
    }

    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement(getExpressionName(), this);
        for (Operand o : operands()) {
            o.getChildExpression().export(out);
        }
        out.endElement();
    }

    public boolean isUpdatingExpression() {
        return false;
    }

    /**
     * This only recurses into the children in the stub, whereas the engine also raises a static
     * error when a child is an updating expression.
     */
    public void checkForUpdatingSubexpressions() throws XPathException {
        for (Operand o : operands()) {
            o.getChildExpression().checkForUpdatingSubexpressions();
        }
    }

    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        typeCheckChildren(visitor, contextInfo);
        return this;
    }

    protected void typeCheckChildren(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        for (Operand o : operands()) {
            o.setChildExpression(o.getChildExpression().typeCheck(visitor, contextInfo));
        }
    }

    public RetainedStaticContext getRetainedStaticContext() {
        return retainedStaticContext;
    }

    public PackageData getPackageData() {
        return retainedStaticContext == null ? null : retainedStaticContext.getPackageData();
    }

    public Elaborator getElaborator() {
        return new Elaborator() {};
    }

    public Elaborator makeElaborator() {
        Elaborator elaborator = getElaborator();
        elaborator.setExpression(this);
        return elaborator;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return iterate(context).next();
    }

    public void process(Outputter output, XPathContext context) throws XPathException {
        SequenceIterator iter = iterate(context);
        Item item;
        while ((item = iter.next()) != null) {
            output.append(item, Loc.NONE, 0);
        }
    }

    public static void dispatchTailCall(TailCall tail) throws XPathException {
        while (tail != null) {
            tail = tail.processLeavingTail();
        }
    }

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
    }

    public String getExpressionName() {
        return getClass().getSimpleName();
    }

    public Iterable<Operand> operands() {
        return Collections.emptyList();
    }

    protected List<Operand> operandList(Operand... a) {
        return Arrays.asList(a);
    }

    private Object streamabilityData;

    public Object getStreamabilityData() {
        return streamabilityData;
    }

    public void setStreamabilityData(Object data) {
        streamabilityData = data;
    }

    public String toShortString() {
        return getExpressionName();
    }

    public UnicodeString evaluateAsString(XPathContext context) throws XPathException {
        Item item = evaluateItem(context);
        return item == null ? EmptyUnicodeString.getInstance() : item.getUnicodeStringValue();
    }

    public String getStaticBaseURIString() {
        return retainedStaticContext == null ? null : retainedStaticContext.getStaticBaseUriString();
    }

    public Expression simplify() throws XPathException {
        return this;
    }

    public SequenceType getStaticType() {
        return SequenceType.makeSequenceType(getItemType(), getCardinality());
    }

    public boolean isEqual(Expression other) {
        return this == other || equals(other);
    }

    protected int computeHashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public int hashCode() {
        return computeHashCode();
    }

    public boolean isCallOn(Class<? extends SystemFunction> function) {
        return false;
    }

    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        for (Operand o : operands()) {
            o.setChildExpression(o.getChildExpression().optimize(visitor, contextInfo));
        }
        return this;
    }

    public int computeDependencies() {
        int dependencies = 0;
        for (Operand o : operands()) {
            dependencies |= o.getChildExpression().getDependencies();
        }
        return dependencies;
    }

    public int getDependencies() {
        return computeDependencies();
    }

    protected int computeSpecialProperties() {
        return 0;
    }

    public int getSpecialProperties() {
        return computeSpecialProperties();
    }

    public void checkPermittedContents(SchemaType parentType, boolean whole) throws XPathException {
    }

    private Expression parentExpression;

    public Expression getParentExpression() {
        return parentExpression;
    }

    void setParentExpression(Expression parent) {
        parentExpression = parent;
    }

    public Configuration getConfiguration() {
        PackageData packageData = getPackageData();
        return packageData == null ? null : packageData.getConfiguration();
    }
}
