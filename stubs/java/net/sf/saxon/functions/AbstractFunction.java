// Stand-in for the engine class AbstractFunction: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.ContextOriginator;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatcher;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.AnnotationList;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

public abstract class AbstractFunction implements FunctionItem {

    @Override
    public boolean isMap() {
        return false;
    }

    @Override
    public boolean isArray() {
        return false;
    }

    @Override
    public StructuredQName getFunctionName() {
        return null;
    }

    @Override
    public OperandRole[] getOperandRoles() {
        return null;
    }

    @Override
    public AnnotationList getAnnotations() {
        return null;
    }

    @Override
    public XPathContext makeNewContext(XPathContext callingContext, ContextOriginator originator) {
        return callingContext;
    }

    @Override
    public boolean deepEquals(FunctionItem other, XPathContext context, AtomicMatcher comparer, int flags) throws XPathException {
        // Function items compare by identity here, unlike the engine's AbstractFunction, which
        // raises FOTY0015 because deep-equal() cannot compare function items.
        return this == other;
    }

    @Override
    public boolean deepEqual40(FunctionItem other, XPathContext context, DeepEqual.DeepEqualOptions options) throws XPathException {
        return this == other;
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
    }

    @Override
    public boolean isTrustedResultType() {
        return false;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        throw new UncheckedXPathException("Cannot get the string value of a function item", "FOTY0014");
    }

    @Override
    public AtomicSequence atomize() throws XPathException {
        throw new XPathException("Cannot atomize a function item", "FOTY0013");
    }
}
