// Stand-in for the engine class Rule: only what this project calls.
package net.sf.saxon.trans.rules;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trace.ExpressionPresenter;

public class Rule {

    protected Pattern pattern;
    protected RuleTarget action;
    protected int precedence;
    protected int minImportPrecedence;
    protected double priority;
    protected Rule next;
    protected int sequence;
    protected int part;
    private boolean alwaysMatches;

    public Rule() {
    }

    public Rule(Pattern pattern, RuleTarget action) {
        this.pattern = pattern;
        this.action = action;
    }

    public Rule(Pattern p, RuleTarget o, int prec, int min, double prio, int seq, int part) {
        this(p, o);
        precedence = prec;
        minImportPrecedence = min;
        priority = prio;
        sequence = seq;
        this.part = part;
    }

    public void copyFrom(Rule r, boolean copyChain) {
        pattern = r.pattern;
        action = r.action;
        precedence = r.precedence;
        minImportPrecedence = r.minImportPrecedence;
        priority = r.priority;
        sequence = r.sequence;
        part = r.part;
        alwaysMatches = r.alwaysMatches;
        if (r.next != null) {
            next = copyChain ? r.next.copy(true) : r.next;
        }
    }

    public Rule copy(boolean copyChain) {
        Rule r2 = new Rule();
        r2.copyFrom(this, copyChain);
        return r2;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public Rule getNext() {
        return next;
    }

    public void setNext(Rule next) {
        this.next = next;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean isAlwaysMatches() {
        return alwaysMatches;
    }

    public int compareRank(Rule other) {
        if (precedence != other.precedence) {
            return Integer.compare(precedence, other.precedence);
        }
        return Double.compare(priority, other.priority);
    }

    public RuleTarget getAction() {
        return action;
    }

    public boolean matches(Item item, XPathContext context) throws XPathException {
        return pattern.matches(item, context);
    }

    public void exportOtherProperties(ExpressionPresenter out) throws XPathException {
    }
}
