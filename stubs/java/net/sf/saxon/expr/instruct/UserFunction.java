// Stand-in for the engine class UserFunction: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.expr.ContextOriginator;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.sort.AtomicMatcher;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.query.AnnotationList;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.UncheckedXPathException;

public class UserFunction extends Actor implements FunctionItem {

    private StructuredQName functionName;
    private Component declaringComponent;
    private SequenceType resultType;
    private UserFunctionParameter[] parameterDefinitions = new UserFunctionParameter[0];

    public void setFunctionName(StructuredQName name) {
        functionName = name;
    }

    @Override
    public StructuredQName getFunctionName() {
        return functionName;
    }

    public void setDeclaringComponent(Component component) {
        declaringComponent = component;
    }

    public Component getDeclaringComponent() {
        return declaringComponent;
    }

    public void setResultType(SequenceType type) {
        resultType = type;
    }

    public SequenceType getResultType() {
        return resultType;
    }

    public SequenceType getArgumentType(int n) {
        return parameterDefinitions[n].getRequiredType();
    }

    private FunctionStreamability declaredStreamability = FunctionStreamability.UNCLASSIFIED;

    public FunctionStreamability getDeclaredStreamability() {
        return declaredStreamability;
    }

    public void setDeclaredStreamability(FunctionStreamability streamability) {
        declaredStreamability = streamability;
    }

    public void setBody(Expression body) {
        this.body = body;
    }

    public void setParameterDefinitions(UserFunctionParameter[] params) {
        parameterDefinitions = params;
    }

    public void setStackFrameMap(SlotManager map) {
        stackFrameMap = map;
    }

    @Override
    public int getArity() {
        return parameterDefinitions.length;
    }

    /**
     * Always throws here. The engine class evaluates the body with the supplied arguments.
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        throw new XPathException("User-defined functions are evaluated by the host engine");
    }

    /**
     * Gives null in this stub, whereas the engine class builds a function type from the parameter
     * and result types.
     */
    @Override
    public FunctionItemType getFunctionItemType() {
        return null;
    }

    @Override
    public String getDescription() {
        return functionName == null ? "anonymous function" : functionName.getDisplayName();
    }

    private Expression body;
    private SlotManager stackFrameMap;

    public Expression getBody() {
        return body;
    }

    public SlotManager getStackFrameMap() {
        return stackFrameMap;
    }

    @Override
    public SymbolicName getSymbolicName() {
        return new SymbolicName.F(functionName, getArity());
    }

    @Override
    public boolean isMap() {
        return false;
    }

    @Override
    public boolean isArray() {
        return false;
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
    public boolean deepEquals(FunctionItem other, XPathContext context, AtomicMatcher comparer, int flags) {
        return this == other;
    }

    @Override
    public boolean deepEqual40(FunctionItem other, XPathContext context, DeepEqual.DeepEqualOptions options) {
        return this == other;
    }

    /**
     * Writes nothing in this stub. The engine class exports the function definition.
     */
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
