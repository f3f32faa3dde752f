// Stand-in for the engine class BasePatternWithPredicate: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class BasePatternWithPredicate extends Pattern implements PatternWithPredicate {

    private final Pattern basePattern;
    private final Expression predicate;

    public BasePatternWithPredicate(Pattern basePattern, Expression predicate) {
        this.basePattern = basePattern;
        this.predicate = predicate;
    }

    public Pattern getBasePattern() {
        return basePattern;
    }

    @Override
    public Expression getPredicate() {
        return predicate;
    }

    @Override
    public ItemType getItemType() {
        return basePattern.getItemType();
    }

    @Override
    public boolean matches(Item item, XPathContext context) throws XPathException {
        // Always throws here, where the engine class matches the base pattern and then tests the
        // predicate.
        throw new XPathException("A pattern with a predicate is matched by the host engine");
    }
}
