/*
 * Gives axis steps their streaming behaviour. A step on a subtree axis is rewritten as a path from
 * the context item and turned into a pattern. The watch maker uses StreamingPatternMaker to build
 * such a pattern and wraps it in a Trigger that passes matched nodes to the output feed. When only
 * the first node is wanted, a filter stops after position 1. The streamability analysis maps the
 * context posture and the axis to a result posture and sweep, and records a reason whenever the
 * step would be free-ranging.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.nodetest.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.transpile.CSharp;
import net.sf.saxon.type.gnode.AnyXNodeType;

/**
 * Streaming adjunct for AxisExpressions that select nodes on an axis
 */
public class AxisExpressionAdjunct extends StreamingAdjunct {

    /**
     * Convert this expression to a streaming pattern.
     *
     * @param config the Saxon configuration
     * @return the corresponding pattern if the conversion is possible; otherwise null
     */
    @Override
    public Pattern toStreamingPattern(Configuration config) {
        AxisExpression axisExpr = (AxisExpression) getExpression();
        int axis = axisExpr.getAxis();
        try {
            // A pattern is built only for axes flagged in AxisInfo.isSubtreeAxis; for any other
            // axis the method returns null.
            if (AxisInfo.isSubtreeAxis[axis]) {
                // The step is copied before it is placed under a new SlashExpression, so the
                // original keeps its own parent. The leading context item makes the pattern
                // relative, so child::x becomes ./child::x.
                SlashExpression slash = new SlashExpression(new ContextItemExpression(), axisExpr.copy(new RebindingMap()));
                return slash.toPattern(config, true);
            } else {
                return null;
            }
        } catch (XPathException e) {
            // A conversion failure is reported as null, the same as an unsupported axis, so
            // callers only need to test for null.
            return null;
        }
    }

    /**
     * Make a WatchMaker.
     *
     * @param forGrouping true if only the first selected node is wanted
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Configuration config = getConfiguration();
        List<String> failures = new ArrayList<>();
        final Pattern pattern = StreamingPatternMaker.makeStreamingPattern(getExpression(), config, failures);
        if (pattern != null) {
            return (watchManager, out, context) -> {
                // For grouping, the output is wrapped in a filter that answers MATCHES at position
                // 1 and DONE at any later position. For matches at positions 1, 2 and 3, only the
                // first reaches out and the filter then stops.
                if (forGrouping) {
                    out = new FilteringFeed(
                            watchManager, out, context,
                            new FilteringFeed.FilterLambda((item, position) -> position == 1 ? FilteringFeed.FilterResult.MATCHES : FilteringFeed.FilterResult.DONE));
                }
                // The Trigger fires for each node that matches the pattern and passes it to out,
                // which may be the filtering wrapper.
                return new Trigger(pattern, out, context);
            };
        } else {
            // Can't make a pattern for the desired nodes
            return null;
        }
    }

    /**
     * Determine the posture and sweep of this expression
     *
     * @param contextInfo Static information about the expression, its operands, and its containing expressions
     * @param reasons     a list of strings. This is used for error reporting code: optionally, every failure
     *                    (to allow an expression to be used in a streaming context) appends a message to the
     *                    list of reasons
     * @return a PostureAndSweep object representing the results of the analysis
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        AxisExpression exp = (AxisExpression) getExpression();
        Posture contextPosture = contextInfo.getContextItemPosture();
        int axis = exp.getAxis();
        NodeTest test = exp.getNodeTest();
        // A missing node test is treated as a test that matches any node kind.
        if (test == null) {
            test = AnyXNodeType.getInstance();
        }
        switch (contextPosture) {
            // With a grounded context the result is grounded and motionless for every axis. With a
            // roaming context it stays roaming and free-ranging.
            case GROUNDED: {
                return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
            }
            case ROAMING: {
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            // With a climbing context, upward steps and self stay climbing, attribute and
            // namespace give striding, and any other axis, such as child or following, is
            // free-ranging.
            case CLIMBING: {
                switch (axis) {
                    case AxisInfo.ANCESTOR:
                    case AxisInfo.ANCESTOR_OR_SELF:
                    case AxisInfo.PARENT:
                    case AxisInfo.SELF:
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    case AxisInfo.ATTRIBUTE:
                    case AxisInfo.NAMESPACE:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    default:
                        addFreeRangingMessage(exp, axis, contextPosture, reasons);
                        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            }
            // With a striding context, child consumes input but stays striding. A descendant step
            // stays striding only when the test's item type is a childless node kind. For example,
            // descendant::text() is striding and descendant::* is crawling.
            case STRIDING: {
                switch (axis) {
                    case AxisInfo.ANCESTOR:
                    case AxisInfo.ANCESTOR_OR_SELF:
                    case AxisInfo.PARENT:
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    case AxisInfo.ATTRIBUTE:
                    case AxisInfo.NAMESPACE:
                    case AxisInfo.SELF:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    case AxisInfo.CHILD:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                    case AxisInfo.DESCENDANT:
                    case AxisInfo.DESCENDANT_OR_SELF:
                        if (Streamability.isChildlessNodeKind(test.getItemType())) {
                            return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                        } else {
                            return new PostureAndSweep(Posture.CRAWLING, Sweep.CONSUMING);
                        }
                    default:
                        addFreeRangingMessage(exp, axis, contextPosture, reasons);
                        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            }
            // With a crawling context, self stays crawling. Child and descendant steps are
            // accepted only for childless node kinds, which give striding; for example, child::*
            // here is free-ranging.
            case CRAWLING: {
                switch (axis) {
                    case AxisInfo.ANCESTOR:
                    case AxisInfo.ANCESTOR_OR_SELF:
                    case AxisInfo.PARENT:
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    case AxisInfo.ATTRIBUTE:
                    case AxisInfo.NAMESPACE:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    case AxisInfo.SELF:
                        return new PostureAndSweep(Posture.CRAWLING, Sweep.MOTIONLESS);
                    case AxisInfo.CHILD:
                    case AxisInfo.DESCENDANT:
                    case AxisInfo.DESCENDANT_OR_SELF:
                        if (Streamability.isChildlessNodeKind(test.getItemType())) {
                            return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                        }
                        // otherwise treated as free-ranging
                        CSharp.emitCode("goto default;");
                    default:
                        addFreeRangingMessage(exp, axis, contextPosture, reasons);
                        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            }
        }
        // This is reached only for a posture value that no case above handles.
        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
    }

    private static void addFreeRangingMessage(Expression exp, int axis, Posture contextPosture, List<String> reasons) {
        if (reasons != null) {
            reasons.add("Cannot use the " + AxisInfo.axisName[axis] +
                                " axis when context posture is " + contextPosture +
                                " (line " + exp.getLocation().getLineNumber() + ")");
        }
    }

}
