/*
 * Gives apply-imports instructions their streaming behaviour, both at analysis time and at run
 * time. The analysis builds an operand list headed by a synthetic context-item operand, appends
 * the instruction's own operands, and hands the list to the general streamability rules. At run
 * time the watch maker builds an ApplyImportsAction in the caller's current mode and wraps it in a
 * Trigger keyed on the anchor node.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.watch.ApplyImportsAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.gnode.AnyXNodeType;
import net.sf.saxon.value.SequenceType;

/**
 * Adjunct for apply-imports instructions
 */
public class ApplyImportsAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // Treat the context item as an absorbed operand that is a single striding node
        ArrayList<Operand> list = new ArrayList<>(10);
        ContextItemExpression cie = new ContextItemExpression();
        // Copying the instruction's location onto the synthetic expression lets any reason
        // reported against this operand carry the position of the apply-imports instruction.
        ExpressionTool.copyLocationInfo(getExpression(), cie);
        cie.setStaticInfo(new ContextItemStaticInfoEE(AnyXNodeType.getInstance(), false, Posture.STRIDING));
        list.add(new Operand(getExpression(), cie,
                new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_NODE)));
        // The instruction's own operands follow the synthetic one and are judged by the same
        // general rules.
        for (Operand o : getExpression().operands()) {
            list.add(o);
        }
        return Streamability.generalStreamabilityRules(getExpression(), list, contextInfo, reasons);
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // The Trigger uses an AnchorPattern, so it matches the anchor node
        return (watchManager, out, context) -> {
            // The mode is read from the run-time context each time a watch is made, so the action
            // carries on in whatever mode is current when the watch is built.
            Component.M actualMode = context.getCurrentMode();
            ApplyImportsAction actor = new ApplyImportsAction(getExpression(), out, context);
            actor.setMode(actualMode);
            actor.setWatchManager(watchManager);
            // Because AnchorPattern matches the anchor node, the action fires once for the node
            // the watch is anchored to.
            return new Trigger(AnchorPattern.getInstance(), actor, context);
        };
    }

}
