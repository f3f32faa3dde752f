// Stand-in for the engine class FunctionItem: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.expr.ContextOriginator;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatcher;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.query.AnnotationList;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;

public interface FunctionItem extends Item {

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;

    boolean isMap();

    boolean isArray();

    FunctionItemType getFunctionItemType();

    StructuredQName getFunctionName();

    int getArity();

    OperandRole[] getOperandRoles();

    AnnotationList getAnnotations();

    XPathContext makeNewContext(XPathContext callingContext, ContextOriginator originator);

    boolean deepEquals(FunctionItem other, XPathContext context, AtomicMatcher comparer, int flags) throws XPathException;

    boolean deepEqual40(FunctionItem other, XPathContext context, DeepEqual.DeepEqualOptions options) throws XPathException;

    String getDescription();

    void export(ExpressionPresenter out) throws XPathException;

    boolean isTrustedResultType();

    AtomicSequence atomize() throws XPathException;

    @Override
    default Genre getGenre() {
        return Genre.FUNCTION;
    }
}
