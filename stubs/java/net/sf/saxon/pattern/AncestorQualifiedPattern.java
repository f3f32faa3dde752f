// Stand-in for the engine class AncestorQualifiedPattern: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.GNode;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class AncestorQualifiedPattern extends Pattern {

    private final Pattern basePattern;
    private final Pattern upperPattern;
    private final int upwardsAxis;

    public AncestorQualifiedPattern(Pattern base, Pattern upper, int axis) {
        this.basePattern = base;
        this.upperPattern = upper;
        this.upwardsAxis = axis;
    }

    public Pattern getBasePattern() {
        return basePattern;
    }

    public Pattern getUpperPattern() {
        return upperPattern;
    }

    public int getUpwardsAxis() {
        return upwardsAxis;
    }

    @Override
    public ItemType getItemType() {
        return basePattern.getItemType();
    }

    @Override
    public boolean matches(Item item, XPathContext context) throws XPathException {
        if (!basePattern.matches(item, context) || !(item instanceof GNode)) {
            return false;
        }
        for (GNode up = ((GNode) item).getParent(); up != null; up = up.getParent()) {
            if (upperPattern.matches(up, context)) {
                return true;
            }
            if (upwardsAxis == AxisInfo.PARENT) {
                break;
            }
        }
        return false;
    }
}
