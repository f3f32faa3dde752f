/*
 * Gives xsl:next-match a streaming analysis and a run-time watch. The analysis treats the
 * instruction as absorbing the context node in addition to its own operands, and the watch maker
 * binds a NextMatchAction to the mode that is current when the watch is created.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.watch.NextMatchAction;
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
 * A Streaming Adjunct for "xsl:next-match"
 */
public class NextMatchAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // Add an operand representing the striding context item, which the instruction absorbs,
        // ahead of the expression's own operands.
        ArrayList<Operand> list = new ArrayList<>(10);
        // This synthetic context-item operand is typed as any node with striding posture and
        // placed first with absorption usage, so the general rules count the whole context node as
        // consumed; the instruction's own operands follow in order.
        ContextItemExpression cie = new ContextItemExpression();
        // Copying the location makes errors about this operand point at the instruction.
        ExpressionTool.copyLocationInfo(getExpression(), cie);
        cie.setStaticInfo(new ContextItemStaticInfoEE(AnyXNodeType.getInstance(), false, Posture.STRIDING));
        list.add(new Operand(getExpression(), cie, new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_NODE)));
        for (Operand o : getExpression().operands()) {
            list.add(o);
        }
        return Streamability.generalStreamabilityRules(getExpression(), list, contextInfo, reasons);
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {

        return (watchManager, out, context) -> {
            // The mode is read from the context when the watch is built, so the action continues
            // in the mode active where the instruction runs.
            Component.M actualMode = context.getCurrentMode();
            NextMatchAction actor = new NextMatchAction(getExpression(), out, context);
            actor.setMode(actualMode);
            actor.setWatchManager(watchManager);
            // The action receives the watch manager before the Trigger wraps it on the anchor
            // pattern.
            return new Trigger(AnchorPattern.getInstance(), actor, context);
        };
    }



}
