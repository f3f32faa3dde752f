// Stand-in for the engine class RuleSearchState: only what this project calls.
package net.sf.saxon.trans.rules;

import net.sf.saxon.trans.XPathException;

public class RuleSearchState {

    private static final RuleSearchState INSTANCE = new RuleSearchState();

    protected RuleSearchState() {
    }

    public static RuleSearchState getInstance() {
        return INSTANCE;
    }

    public boolean checkPreconditions(Rule rule) throws XPathException {
        return true;
    }
}
