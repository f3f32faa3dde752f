package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.UType;

/**
 * Static streamability analysis: computes the posture and sweep of an expression, following the
 * rules of the XSLT 3.0 specification: the general rules here, and the rules of particular kinds of
 * expression in their streaming adjuncts. The result is kept on the expression, so that it is
 * computed once; ExpressionTool.clearStreamabilityData() removes it again.
 */
public class Streamability {

    private Streamability() {
    }

    /**
     * Get the posture and sweep of an expression, computing them if they are not yet known
     *
     * @param exp         the expression
     * @param contextInfo the static context item information, including the context posture
     * @param reasons     a list to which the reasons for non-streamability are added; may be null
     * @return the posture and sweep of the expression
     */
    public static PostureAndSweep getStreamability(Expression exp, ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        PostureAndSweep known = getPostureAndSweepIfKnown(exp);
        if (known != null) {
            return known;
        }
        PostureAndSweep result = StreamingAdjunct.getStreamingAdjunct(exp).computeStreamability(contextInfo, reasons);
        setPostureAndSweep(exp, result);
        return result;
    }

    /**
     * Apply the general streamability rules to an expression: the posture and sweep are derived
     * from those of the operands, each adjusted according to its usage.
     *
     * @param exp         the expression
     * @param operands    the operands of the expression, with their usages
     * @param contextInfo the static context item information
     * @param reasons     a list to which the reasons for non-streamability are added; may be null
     * @return the posture and sweep of the expression
     */
    public static PostureAndSweep generalStreamabilityRules(
            Expression exp, Iterable<Operand> operands, ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        Sweep sweep = Sweep.MOTIONLESS;
        int consuming = 0;
        Posture resultPosture = null;
        // The operand that sets the focus for the operands that follow it with a new focus
        PostureAndSweep focusSetter = null;
        ItemType focusType = null;
        for (Operand o : operands) {
            Expression child = o.getChildExpression();
            PostureAndSweep ps;
            if (o.hasSameFocus()) {
                ps = getStreamability(child, contextInfo, reasons);
                if (o.setsNewFocus()) {
                    focusSetter = ps;
                    focusType = child.getItemType();
                }
            } else {
                // An operand with a new focus is evaluated once for each item of the focus-setting
                // operand, with that item's posture as its context posture
                Posture inner = focusSetter == null ? Posture.GROUNDED : focusSetter.getPosture();
                ContextItemStaticInfoEE innerInfo = new ContextItemStaticInfoEE(
                        focusType == null ? contextInfo.getItemType() : focusType, false, inner);
                ps = getStreamability(child, innerInfo, reasons);
                if (inner == Posture.CRAWLING && ps.getSweep() == Sweep.CONSUMING) {
                    addReason(reasons, "Consuming operand " + child.toShortString() + " applied to nested streamed nodes");
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            }
            // The items of a focus-setting operand are passed to the operands that use the new
            // focus, which deliver the result; its own posture does not reach the result
            Sweep adjusted = o.setsNewFocus() ? focusSweep(ps) : adjustedSweep(o, ps);
            if (adjusted == Sweep.FREE_RANGING) {
                addReason(reasons, "Operand " + child.toShortString() + " of " + exp.toShortString() + " is free-ranging");
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            if (adjusted == Sweep.CONSUMING) {
                // A consuming operand with a new focus works within the nodes selected by its
                // focus-setting operand, so the two read the stream only once
                if (o.hasSameFocus() || focusSetter == null || focusSetter.getSweep() != Sweep.CONSUMING) {
                    consuming++;
                }
            }
            sweep = wider(sweep, adjusted);
            if (!o.setsNewFocus() && o.getUsage() == OperandUsage.TRANSMISSION && ps.getPosture() != Posture.GROUNDED) {
                if (resultPosture == null || resultPosture == ps.getPosture()) {
                    resultPosture = ps.getPosture();
                } else {
                    addReason(reasons, "Operands of " + exp.toShortString() + " deliver streamed nodes of differing postures");
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            }
        }
        if (consuming > 1) {
            addReason(reasons, "More than one operand of " + exp.toShortString() + " consumes the stream");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        if (resultPosture == null || !exp.getItemType().getUType().overlaps(UType.XNODE)) {
            resultPosture = Posture.GROUNDED;
        }
        return PostureAndSweep.of(resultPosture, sweep);
    }

    /**
     * The sweep of an operand that sets the focus for others: its nodes are visited in turn, which
     * is possible unless they are roaming
     */
    private static Sweep focusSweep(PostureAndSweep ps) {
        return ps.getPosture() == Posture.ROAMING ? Sweep.FREE_RANGING : ps.getSweep();
    }

    /**
     * The sweep of an operand, adjusted for the way its parent uses the operand's value
     */
    private static Sweep adjustedSweep(Operand o, PostureAndSweep ps) {
        Posture posture = ps.getPosture();
        Sweep sweep = ps.getSweep();
        if (posture == Posture.GROUNDED) {
            return sweep;
        }
        if (posture == Posture.ROAMING || sweep == Sweep.FREE_RANGING) {
            return Sweep.FREE_RANGING;
        }
        OperandUsage usage = o.getUsage();
        if (o.isHigherOrder() && o.hasSameFocus()) {
            // Evaluated repeatedly: streamed nodes can only be navigated, which is not possible
            usage = OperandUsage.NAVIGATION;
        }
        switch (usage) {
            case ABSORPTION:
                // Absorbing a node reads its subtree, which is possible only for nodes that do
                // not nest and are not ancestors
                return posture == Posture.STRIDING ? wider(sweep, Sweep.CONSUMING) : Sweep.FREE_RANGING;
            case INSPECTION:
            case TRANSMISSION:
                return sweep;
            default:
                return Sweep.FREE_RANGING;
        }
    }

    private static void addReason(List<String> reasons, String reason) {
        if (reasons != null) {
            reasons.add(reason);
        }
    }

    /**
     * Get the posture of an expression whose streamability has already been computed
     *
     * @param exp the expression
     * @return its posture, or ROAMING if the analysis has not been done
     */
    public static Posture getPosture(Expression exp) {
        PostureAndSweep ps = getPostureAndSweepIfKnown(exp);
        return ps == null ? Posture.ROAMING : ps.getPosture();
    }

    /**
     * Get the sweep of an expression whose streamability has already been computed
     *
     * @param exp the expression
     * @return its sweep, or FREE_RANGING if the analysis has not been done
     */
    public static Sweep getSweep(Expression exp) {
        PostureAndSweep ps = getPostureAndSweepIfKnown(exp);
        return ps == null ? Sweep.FREE_RANGING : ps.getSweep();
    }

    /**
     * Get the posture and sweep of an expression if they have been computed
     *
     * @param exp the expression
     * @return the posture and sweep, or null if the analysis has not been done
     */
    public static PostureAndSweep getPostureAndSweepIfKnown(Expression exp) {
        Object data = exp.getStreamabilityData();
        return data instanceof PostureAndSweep ? (PostureAndSweep) data : null;
    }

    /**
     * Record the posture and sweep of an expression
     *
     * @param exp the expression
     * @param ps  its posture and sweep
     */
    public static void setPostureAndSweep(Expression exp, PostureAndSweep ps) {
        exp.setStreamabilityData(ps);
    }

    /**
     * Get the wider of two sweeps
     *
     * @param s1 a sweep
     * @param s2 another sweep
     * @return the one that moves further through the stream
     */
    public static Sweep wider(Sweep s1, Sweep s2) {
        return s1.compareTo(s2) >= 0 ? s1 : s2;
    }

    /**
     * Ask whether an item type only admits nodes that cannot have children
     *
     * @param type the item type
     * @return true if the type matches only attribute, text, comment, processing-instruction or
     * namespace nodes
     */
    public static boolean isChildlessNodeKind(ItemType type) {
        UType u = type.getUType();
        return u.overlaps(UType.XNODE) && !u.overlaps(UType.DOCUMENT) && !u.overlaps(UType.ELEMENT);
    }
}
