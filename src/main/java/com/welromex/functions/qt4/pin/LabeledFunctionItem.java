/*
 * Attaches a label map to a function item: getLabel returns the stored map and getSubject the
 * wrapped function, while calls, type, name, arity, comparison, export and atomization requests go
 * to that function. Only isMap and isArray give fixed answers of their own.
 */
package com.welromex.functions.qt4.pin;

import net.sf.saxon.expr.ContextOriginator;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatcher;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.AnnotationList;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;

/**
 * Labeled function item: a function item to which a label (a map) has been attached.
 * All function behaviour is delegated to the underlying function.
 */

public class LabeledFunctionItem implements FunctionItem, LabeledItem {

    /**
     * The wrapped function; LabelTool.addLabel passes only FUNCTION-genre items here, as maps and
     * arrays get their own labeled wrappers.
     */
    private final FunctionItem f;
    private final MapItem label;

    /** Create a labeled function
     */
    public LabeledFunctionItem(FunctionItem subject, MapItem label) {
        this.f = subject;
        // The label may be null; LabelTool.removeLabel calls addLabel with a null label.
        this.label = label;
    }

    @Override
    public Item getSubject() {
        return f;
    }

    @Override
    public MapItem getLabel() {
        return label;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return f.call(context, arguments);
    }

    /**
     * Fixed false rather than asked of the subject, since maps and arrays are wrapped by
     * LabeledMapItem and LabeledArrayItem instead.
     */
    @Override
    public boolean isMap() {
        return false;
    }

    @Override
    public boolean isArray() {
        return false;
    }

    @Override
    public FunctionItemType getFunctionItemType() {
        return f.getFunctionItemType();
    }

    @Override
    public StructuredQName getFunctionName() {
        return f.getFunctionName();
    }

    @Override
    public int getArity() {
        return f.getArity();
    }

    @Override
    public OperandRole[] getOperandRoles() {
        return f.getOperandRoles();
    }

    @Override
    public AnnotationList getAnnotations() {
        return f.getAnnotations();
    }

    /**
     * Call contexts come from the subject, so calling through the wrapper sets up the same context
     * as calling the subject directly.
     */
    @Override
    public XPathContext makeNewContext(XPathContext callingContext, ContextOriginator originator) {
        return f.makeNewContext(callingContext, originator);
    }

    @Override
    public boolean deepEquals(FunctionItem other, XPathContext context, AtomicMatcher comparer, int flags) throws XPathException {
        // Comparison runs on the subject against other as given, so this item's label plays no
        // part in the result.
        return f.deepEquals(other, context, comparer, flags);
    }

    @Override
    public boolean deepEqual40(FunctionItem other, XPathContext context, DeepEqual.DeepEqualOptions options) throws XPathException {
        return f.deepEqual40(other, context, options);
    }

    @Override
    public String getDescription() {
        return f.getDescription();
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        f.export(out);
    }

    @Override
    public boolean isTrustedResultType() {
        // Forwarded so callers may skip result checking exactly when they could for the subject.
        return f.isTrustedResultType();
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return f.getUnicodeStringValue();
    }

    @Override
    public AtomicSequence atomize() throws XPathException {
        return f.atomize();
    }
}
