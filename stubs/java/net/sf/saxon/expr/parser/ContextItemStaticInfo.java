// Stand-in for the engine class ContextItemStaticInfo: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

public class ContextItemStaticInfo {

    private final ItemType itemType;
    private final Optionality optionality;
    private final boolean parentless;
    private Expression contextSettingExpression;

    public ContextItemStaticInfo(ItemType itemType) {
        this(itemType, Optionality.REQUIRED);
    }

    public ContextItemStaticInfo(ItemType itemType, Optionality optionality) {
        this.itemType = itemType;
        this.optionality = optionality;
        this.parentless = false;
    }

    public ContextItemStaticInfo(SequenceType type, Optionality optionality) {
        this(type, optionality, false);
    }

    public ContextItemStaticInfo(SequenceType type, Optionality optionality, boolean parentless) {
        this.itemType = type.getPrimaryType();
        this.optionality = optionality;
        this.parentless = parentless;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public Expression getContextSettingExpression() {
        return contextSettingExpression;
    }

    public void setContextSettingExpression(Expression setter) {
        contextSettingExpression = setter;
    }

    /**
     * Both posture setters have empty bodies in this stub, so no posture is kept. The engine class
     * records the posture for its streamability analysis.
     */
    public void setContextPostureStriding() {
    }

    public void setContextPostureGrounded() {
    }

    public boolean isStrictStreamabilityRules() {
        return false;
    }
}
