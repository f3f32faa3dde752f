package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyImports;
import net.sf.saxon.expr.instruct.CallTemplate;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.expr.instruct.NextMatch;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.coercion.SequenceCoercer;
import net.sf.saxon.value.SequenceExtent;

/**
 * The streaming adjunct of an expression: how the expression is analysed and evaluated when its
 * input is streamed. It gives the expression's posture and sweep, the pattern matching the nodes
 * it selects, and the watch and feeds that evaluate it as the input streams past. Each kind of
 * expression that needs rules of its own has an adjunct class, found by getStreamingAdjunct():
 * by the expression's class, by the streamer name of a system function, or by the declared
 * streamability of a user-defined function. Any other expression has a plain StreamingAdjunct,
 * which applies the general rules.
 */
public class StreamingAdjunct {

    private static final Map<Class<?>, Supplier<StreamingAdjunct>> ADJUNCTS = new HashMap<>();
    private static final Map<String, Supplier<StreamingAdjunct>> STREAMERS = new HashMap<>();
    private static final Map<FunctionStreamability, Supplier<StreamingAdjunct>> FUNCTION_CALLS =
            new EnumMap<>(FunctionStreamability.class);

    static {
        ADJUNCTS.put(AxisExpression.class, AxisExpressionAdjunct::new);
        ADJUNCTS.put(ContextItemExpression.class, ContextItemExprAdjunct::new);
        ADJUNCTS.put(RootExpression.class, RootExpressionAdjunct::new);
        ADJUNCTS.put(Choose.class, ChooseAdjunct::new);
        ADJUNCTS.put(Copy.class, CopyAdjunct::new);
        ADJUNCTS.put(CopyOf.class, CopyOfAdjunct::new);
        ADJUNCTS.put(DocumentInstr.class, DocumentInstrAdjunct::new);
        ADJUNCTS.put(ElementCreator.class, ParentConstructorAdjunct::new);
        ADJUNCTS.put(CallTemplate.class, CallTemplateAdjunct::new);
        ADJUNCTS.put(ApplyImports.class, ApplyImportsAdjunct::new);
        ADJUNCTS.put(NextMatch.class, NextMatchAdjunct::new);
        ADJUNCTS.put(SequenceCoercer.class, CoercerAdjunct::new);
        ADJUNCTS.put(GeneralComparison.class, GeneralComparisonAdjunct::new);
        STREAMERS.put("CodepointsToString", CodepointsToStringStreamer::new);
        STREAMERS.put("DeepEqual", DeepEqualStreamer::new);
        STREAMERS.put("DistinctValues", DistinctValuesStreamer::new);
        STREAMERS.put("Minimax", MinimaxStreamer::new);
        STREAMERS.put("NewMap", NewMapStreamer::new);
        FUNCTION_CALLS.put(FunctionStreamability.ABSORBING, AbsorbingFunctionCallAdjunct::new);
        FUNCTION_CALLS.put(FunctionStreamability.ASCENT, AscentFunctionCallAdjunct::new);
        FUNCTION_CALLS.put(FunctionStreamability.DEEP_DESCENT, DeepDescentFunctionCallAdjunct::new);
    }

    private Expression expression;

    /**
     * Get the streaming adjunct of an expression
     *
     * @param exp the expression
     * @return a new adjunct for the expression: of the class registered for it, or else a plain
     * StreamingAdjunct
     */
    public static StreamingAdjunct getStreamingAdjunct(Expression exp) {
        Supplier<StreamingAdjunct> maker = null;
        if (exp instanceof SystemFunctionCall) {
            maker = STREAMERS.get(((SystemFunctionCall) exp).getTargetFunction().getStreamerName());
        } else if (exp instanceof UserFunctionCall && ((UserFunctionCall) exp).getFunction() != null) {
            maker = FUNCTION_CALLS.get(((UserFunctionCall) exp).getFunction().getDeclaredStreamability());
        }
        for (Class<?> c = exp.getClass(); maker == null && c != null; c = c.getSuperclass()) {
            maker = ADJUNCTS.get(c);
        }
        StreamingAdjunct adjunct = maker == null ? new StreamingAdjunct() : maker.get();
        adjunct.setExpression(exp);
        return adjunct;
    }

    /**
     * Set the expression to which this is the adjunct
     *
     * @param exp the expression
     */
    public void setExpression(Expression exp) {
        expression = exp;
    }

    public Expression getExpression() {
        return expression;
    }

    public Configuration getConfiguration() {
        return expression.getConfiguration();
    }

    /**
     * Compute the posture and sweep of the expression. Here the general rules apply; an expression
     * without operands is grounded and motionless.
     *
     * @param contextInfo the static context item information, including the context posture
     * @param reasons     a list to which the reasons for non-streamability are added; may be null
     * @return the posture and sweep
     */
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        if (!expression.operands().iterator().hasNext()) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        return Streamability.generalStreamabilityRules(expression, expression.operands(), contextInfo, reasons);
    }

    /**
     * Make a pattern matching, relative to the anchor node, the nodes that the expression selects
     *
     * @param config the configuration
     * @return the pattern, or null if the expression has none; here null
     */
    public Pattern toStreamingPattern(Configuration config) {
        return null;
    }

    /**
     * Get the maker of the watch that evaluates the expression against a streamed anchor node.
     * Here the operand that consumes the stream is watched, and its items are passed to the feed
     * that this adjunct makes for that operand (getFeedMaker).
     *
     * @param forGrouping true if only the first selected node is wanted, as a new group starts
     * @return the watch maker, or null if no operand consumes the stream or that operand cannot be
     * watched
     * @throws XPathException if the expression cannot be streamed
     */
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        int arg = findConsumingArg(expression, -1);
        if (arg < 0) {
            return null;
        }
        StreamingAdjunct operand = getStreamingAdjunct(getOperand(expression, arg).getChildExpression());
        FeedMaker feedMaker = getFeedMaker(arg);
        if (operand instanceof TransmissionAdjunct) {
            TransmissionAdjunct transmitter = (TransmissionAdjunct) operand;
            return (watchManager, out, context) -> transmitter.makeTransmissionFlow(
                    watchManager, expression, feedMaker.makeItemFeed(watchManager, out, context), context);
        }
        WatchMaker operandWatch = operand.getWatchMaker(false);
        if (operandWatch == null) {
            return null;
        }
        return (watchManager, out, context) ->
                operandWatch.makeWatch(watchManager, feedMaker.makeItemFeed(watchManager, out, context), context);
    }

    /**
     * Get the maker of the feed that receives the items of an operand and evaluates the
     * expression from them. Here this adjunct itself where it makes feeds, else the default.
     *
     * @param arg the position of the operand; -1 if the feed receives the expression's own input
     * @return the feed maker
     * @throws XPathException if no feed can be made for the operand
     */
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        return this instanceof FeedMaker ? (FeedMaker) this : getDefaultFeedMaker(arg);
    }

    /**
     * Get the default maker of a feed for an operand: the operand's items are taken in (streamed
     * nodes as copies), and when they have all arrived the expression is evaluated with their
     * sequence as the operand's value
     *
     * @param arg the position of the operand
     * @return the feed maker
     */
    public FeedMaker getDefaultFeedMaker(int arg) {
        return (watchManager, out, context) ->
                new CopyOfFeed(watchManager, new OperandValueFeed(expression, arg, out, context), context);
    }

    /**
     * Find the operand that consumes the stream
     *
     * @param exp   the expression
     * @param known the position found earlier, or -1 if none has been found
     * @return the position of the first operand whose sweep is consuming, or -1 if there is none
     */
    protected static int findConsumingArg(Expression exp, int known) {
        if (known >= 0) {
            return known;
        }
        int i = 0;
        for (Operand o : exp.operands()) {
            if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private static Operand getOperand(Expression exp, int arg) {
        int i = 0;
        for (Operand o : exp.operands()) {
            if (i++ == arg) {
                return o;
            }
        }
        throw new IllegalArgumentException("No operand " + arg + " in " + exp.toShortString());
    }

    /**
     * Gathers the items of one operand, then evaluates the expression with them as the operand's
     * value
     */
    private class OperandValueFeed extends ItemFeed {

        private final int arg;
        private final List<Item> items = new ArrayList<>();

        OperandValueFeed(Expression exp, int arg, ItemFeed out, XPathContext context) {
            super(exp, out, context);
            this.arg = arg;
        }

        @Override
        public void append(Item item) {
            items.add(item);
        }

        @Override
        public void close() throws XPathException {
            if (!hasFailed()) {
                Expression copy = getExpression().copy(new RebindingMap());
                Operand operand = getOperand(copy, arg);
                Expression original = operand.getChildExpression();
                operand.setChildExpression(Literal.makeLiteral(SequenceExtent.makeSequenceExtent(items)));
                try {
                    processItems(copy.iterate(getContext()), getNextOutputter());
                } catch (XPathException e) {
                    dynamicError(e);
                } finally {
                    operand.setChildExpression(original);
                }
            }
            items.clear();
            super.close();
        }
    }
}
