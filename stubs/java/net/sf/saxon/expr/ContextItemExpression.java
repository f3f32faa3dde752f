// Stand-in for the engine class ContextItemExpression: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.type.ItemType;

public class ContextItemExpression extends Expression {

    private ContextItemStaticInfo staticInfo;

    public void setStaticInfo(ContextItemStaticInfo info) {
        staticInfo = info;
    }

    @Override
    public ItemType getItemType() {
        return staticInfo == null ? super.getItemType() : staticInfo.getItemType();
    }

    @Override
    public String getExpressionName() {
        return "dot";
    }
}
