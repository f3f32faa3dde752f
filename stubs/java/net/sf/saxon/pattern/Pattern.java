// Stand-in for the engine class Pattern: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

public abstract class Pattern extends Expression {

    public abstract boolean matches(Item item, XPathContext context) throws XPathException;

    public String toShortString() {
        return toString();
    }

    public ItemType getItemType() {
        return AnyItemType.getInstance();
    }

    public boolean matchesItem(Item item, XPathContext context) throws XPathException {
        return matches(item, context);
    }

    public boolean isEqual(Pattern other) {
        return this == other || equals(other);
    }

    public static Pattern make(String pattern, StaticContext env, PackageData packageData) throws XPathException {
        // Always throws here, where the engine method parses the pattern text into a compiled
        // Pattern.
        throw new XPathException("Patterns are compiled by the host engine");
    }

    public boolean isMotionless() {
        return true;
    }
}
