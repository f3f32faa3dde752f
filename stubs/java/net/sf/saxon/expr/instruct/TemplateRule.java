// Stand-in for the engine class TemplateRule: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.RuleTarget;
import net.sf.saxon.value.SequenceType;

/**
 * Mode stays null, required type any sequence, frame map empty and location unset, since none has
 * a setter here.
 */
public class TemplateRule implements RuleTarget, Location {

    protected Expression body;
    protected Pattern matchPattern;
    private Mode mode;
    private SequenceType requiredType = SequenceType.ANY_SEQUENCE;
    private SlotManager stackFrameMap = new SlotManager();
    private boolean declaredStreamable;
    private String systemId;
    private int lineNumber = -1;

    public Expression getBody() {
        return body;
    }

    public void setBody(Expression body) {
        this.body = body;
    }

    public Pattern getMatchPattern() {
        return matchPattern;
    }

    public Mode getMode() {
        return mode;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }

    public SlotManager getStackFrameMap() {
        return stackFrameMap;
    }

    public void setDeclaredStreamable(boolean streamable) {
        declaredStreamable = streamable;
    }

    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }

    /**
     * Empty here, as is initialize, while Saxon uses them for just-in-time compilation of the
     * rule.
     */
    public void prepareInitializer(Compilation compilation, ComponentDeclaration decl) {
    }

    public void initialize() throws XPathException {
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public String getPublicId() {
        return null;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public int getColumnNumber() {
        return -1;
    }

    @Override
    public Location saveLocation() {
        return this;
    }
}
