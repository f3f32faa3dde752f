package com.welromex.ee.trans;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.Streamability;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Actor;
import net.sf.saxon.expr.instruct.AttributeSet;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.Optionality;
import net.sf.saxon.functions.AccumulatorFn;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

/**
 * A ContextItemStaticInfoEE augments a ContextItemStaticInfo with streamability information (the posture
 * of the context item), the containing Actor, and the accumulator phase.
 */

public class ContextItemStaticInfoEE extends ContextItemStaticInfo {

    /**
     * UNKNOWN means no posture was set explicitly; getContextItemPosture() then derives one.
     */
    private Posture explicitPosture = Posture.UNKNOWN;
    private boolean strictStreamabilityRules;
    private Actor container;
    /**
     * Stays UNSPECIFIED until setAccumulatorPhase() is called.
     */
    private AccumulatorFn.Phase accumulatorPhase = AccumulatorFn.Phase.UNSPECIFIED;

    /**
     * Constructor to set the type but to make no other declaration.
     *
     * @param itemType        the required type of item
     */

    public ContextItemStaticInfoEE(ItemType itemType) {
        super(itemType);
    }

    /**
     * Constructor to set the type and optionality. Other properties are set to defaults
     * that assume nothing other than the declared type.
     *
     * @param itemType        the required type of item
     * @param contextItemPresent Optionality.REQUIRED if a context item is statically required, OPTIONAL if not
     */

    public ContextItemStaticInfoEE(ItemType itemType, Optionality contextItemPresent) {
        super(itemType, contextItemPresent);
    }

    /**
     * Constructor to set the type and optionality. Other properties are set to defaults
     * that assume nothing other than the declared type.
     *
     * @param type        the required type of item
     * @param contextItemPresent Optionality.REQUIRED if a context item is statically required, OPTIONAL if not
     */

    public ContextItemStaticInfoEE(SequenceType type, Optionality contextItemPresent) {
        super(type, contextItemPresent);
    }

    /**
     * Constructor to set the type, optionality and posture of the context item.
     *
     * @param itemType        the required type of item
     * @param maybeUndefined true if the context item may be absent, false if it is statically required
     * @param contextItemPosture streamability of the context item
     */

    public ContextItemStaticInfoEE(ItemType itemType, boolean maybeUndefined, Posture contextItemPosture) {
        // maybeUndefined true maps to OPTIONAL and false maps to REQUIRED.
        super(itemType, maybeUndefined ? Optionality.OPTIONAL : Optionality.REQUIRED);
        this.explicitPosture = contextItemPosture;
    }

    private ContextItemStaticInfoEE(SequenceType sequenceType,
            Optionality contextItemPresent, boolean parentless) {
        super(sequenceType, contextItemPresent, parentless);
    }

    /**
     * An explicit posture set here takes priority over any derived posture in
     * getContextItemPosture().
     */
    @Override
    public void setContextPostureStriding() {
        explicitPosture = Posture.STRIDING;
    }

    /**
     * An explicit posture set here takes priority over any derived posture in
     * getContextItemPosture().
     */
    @Override
    public void setContextPostureGrounded() {
        explicitPosture = Posture.GROUNDED;
    }

    /**
     * Get the containing actor
     * @return the Actor of which the rule is a part
     */

    public Actor getContainer() {
        return container;
    }

    /**
     * Set the containing actor within this stylesheet
     * @param container the Actor of which the rule is a part
     */

    public void setContainer(Actor container) {
        this.container = container;
    }

    /**
     * Get the posture of the context item. If no posture was set explicitly, it is derived from the
     * expression that sets the context, or failing that from the containing actor
     * @return the posture of the context item
     */

    public Posture getContextItemPosture() {
        // A context-setting expression wins over the container. With neither present, an attribute
        // set declared streamable gives STRIDING, and any other actor or a null container gives
        // ROAMING.
        if (explicitPosture == Posture.UNKNOWN) {
            Expression contextSetter = getContextSettingExpression();
            if (contextSetter != null) {
                return Streamability.getPosture(contextSetter);
            } else {
                Actor actor = getContainer();
                if (actor instanceof AttributeSet) {
                    return ((AttributeSet) actor).isDeclaredStreamable() ?
                            Posture.STRIDING : Posture.ROAMING;
                } else {
                    return Posture.ROAMING;
                }
            }
        }
        return explicitPosture;
    }

    /**
     * Ask whether strict streamability rules apply.
     * @return true if strict streamability rules are to be used
     */

    @Override
    public boolean isStrictStreamabilityRules() {
        return strictStreamabilityRules;
    }

    /**
     * False unless set here; the constructors never change it.
     */
    public void setStrictStreamabilityRules(boolean strict) {
        this.strictStreamabilityRules = strict;
    }

    public void setAccumulatorPhase(AccumulatorFn.Phase phase) {
        this.accumulatorPhase = phase;
    }

    public AccumulatorFn.Phase getAccumulatorPhase() {
       return accumulatorPhase;
    }

    /**
     * The default instance is suitable when the context item type is allowed to be anything
     */

    public static final ContextItemStaticInfoEE DEFAULT =
            new ContextItemStaticInfoEE(AnyItemType.getInstance(), true, Posture.STRIDING);

    /**
     * Uses ErrorType as the item type, so no item fits it; it is still optional and STRIDING. Like
     * DEFAULT, this is one shared instance, so calling its setters changes it for every user.
     */
    public static final ContextItemStaticInfoEE ABSENT =
            new ContextItemStaticInfoEE(ErrorType.getInstance(), true, Posture.STRIDING);
}
