package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.BooleanEvaluator;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.value.BooleanValue;

/**
 * This class is responsible for streaming instructions of the form xsl:if and xsl:choose used in streamable templates
 */
public class ChooseAdjunct extends TransmissionAdjunct {

    /**
     * -2 means not yet computed, -1 means no condition is consuming, any other value is the
     * zero-based index of the first consuming condition. invertedCondition is set only in that
     * last case.
     */
    int consumingCondition = -2;
    Inversion invertedCondition;
    Inversion[] actionInversions;


    /**
     * Set the expression for this adjunct (that is, the expression to which it is an Adjunct)
     *
     * @param exp the expression against which this adjunct has been created
     */
    @Override
    public void setExpression(Expression exp) {
        super.setExpression(exp);
        // One slot per branch, indexed like getAction(i). Each slot stays null until that branch's
        // consuming action is first selected.
        actionInversions = new Inversion[((Choose) getExpression()).size()];
    }

    /**
     * Find the first condition that is consuming rather than motionless. The result is computed
     * on the first call and cached.
     *
     * @return the number of the consuming condition (zero-based); -1 if there is no consuming condition
     * @throws XPathException if inverting the consuming condition fails
     */

    private int getConsumingCondition() throws XPathException {
        // The -2 sentinel triggers a single scan; later calls return the cached index without
        // re-checking the conditions.
        if (consumingCondition == -2) {
            // Set before the scan so that the result stays -1 when no condition is consuming.
            consumingCondition = -1;
            int cond = 0;
            for (Operand o : ((Choose) getExpression()).conditions()) {
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    consumingCondition = cond;
                    invertedCondition = Inversion.invertExpression(o.getChildExpression(), false);
                    // Only the first consuming condition is recorded. For conditions [motionless,
                    // consuming, consuming] the result is 1 and the third is never inspected.
                    break;
                }
                cond++;
            }
        }
        return consumingCondition;
    }

    /**
     * At the heart of the streaming contract is a Watch Maker that gets created for the downward phase of event
     * processing.
     *
     * @param forGrouping true if we are constructing a watch to support xsl:for-each-group with group-starting-ending.
     * In this case a match should result in an append() call, rather than a startElement() call, as the former
     * will result in the previous group being closed off.
     * @return the watch maker: with a consuming condition, one that watches that condition and
     * passes its items to the feed that chooses the branch (getFeedMaker)
     */

    @Override
    public WatchMaker getWatchMaker(final boolean forGrouping) throws XPathException {
        final Choose exp = (Choose) getExpression();

        // The watch route is used only when every condition is motionless, because the conditions
        // are evaluated directly against the context when the watch is made.
        if (getConsumingCondition() < 0) {
            return (watchManager, out, context) -> {
                BooleanEvaluator[] booleanEvaluators = exp.getConditionEvaluators();
                // The output is opened once here, before any branch writes to it. Later writes go
                // through the NoOpenFeed wrapper.
                out.open(new Terminator());
                out = new NoOpenFeed(out, context);
                // Conditions are all motionless - pick up option then get its action(s)
                for (int i = 0; i < exp.size(); i++) {
                    // Branches are tested in order and only the first true one is taken, as
                    // xsl:choose requires.
                    if (booleanEvaluators[i].eval(context)) {
                        Expression action = exp.getAction(i);
                        if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                            Inversion actionInversion = actionInversions[i];
                            // The inversion of a consuming action is built at most once per branch
                            // and reused for every later watch.
                            if (actionInversion == null) {
                                actionInversion = Inversion.invertExpression(action, forGrouping);
                                actionInversions[i] = actionInversion;

                            }
                            // A consuming action supplies the watch itself, so the loop ends here.
                            return actionInversion.getWatch(watchManager, out, context);
                        } else {
                            // A non-consuming action is evaluated at once and its items are
                            // appended to the output. Control then falls through to the trigger
                            // that matches nothing.
                            SequenceTool.supply(action.iterate(context), out::append);
                            break;
                        }
                    }
                }
                // No consuming action was selected: return a watch that matches no items
                return new Trigger(new ItemTypePattern(ErrorType.getInstance()),
                                   new FilteringFeed(watchManager, out, context, FilteringFeed.OpaqueFilter), context);
            };
        } else {
            return (watchManager, out, context) -> invertedCondition.getWatch(
                    watchManager, getFeedMaker(consumingCondition).makeItemFeed(watchManager, out, context), context);
        }
    }


    /**
     * This method (or getWatchMaker()) is called for the building the stream flow when the composing expression
     * is being supplied.
     *
     * @param watchManager the watch manager for the downward phase of event processing
     * @param exp the expression being composed
     * @param feedToBuild the feed to which results are delivered
     * @param context the context of the transformation
     * @return the trigger made by the watch maker
     * @throws XPathException if the expression cannot be streamed this way
     */

    @Override
    public Trigger makeTransmissionFlow(
            WatchManager watchManager,
            Expression exp,
            ItemFeed feedToBuild,
            XPathContext context) throws XPathException {

        // forGrouping is false because this is a plain transmission flow, not
        // group-starting-ending.
        WatchMaker wm = getWatchMaker(false);
        if (wm != null) {
            return wm.makeWatch(watchManager, feedToBuild, context);
        } else {
            throw new XPathException("Choose expression too complex for streaming", "XTSE3430");
        }
    }


    /**
     * Make an item feed that implements this expression when one of the conditions is consuming.
     *
     * @param watchManager the watch manager for the downward phase of event processing
     * @param uplevel      the feed to which the generated feed should be delivering its results
     * @param context      the XPathContext
     * @return the created ItemFeed
     * @throws XPathException if there is no consuming condition
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed uplevel, XPathContext context) throws XPathException {
        // -1 marks stand-alone use. This throws when no condition is consuming.
        return getFeedMaker(-1).makeItemFeed(watchManager, uplevel, context);
    }

    /**
     * This method allows an adjunct to turn itself into a feed on the fly
     *
     * @param operand the operand used in the composing expression, when the adjunct is being used in a modifying role.
     * -1 if this adjunct is used stand-alone
     * @return a feed maker that can be used to make a feed (to be inserted in a FeedSequence)
     * @throws XPathException if there is no consuming condition
     */
    @Override
    public FeedMaker getFeedMaker(int operand) throws XPathException {

        // The feed receives the items of the consuming condition, which getWatchMaker watches.
        if (getConsumingCondition() < 0) {
            throw new XPathException("Streaming xsl:choose: expecting a watch");
        }
        return new FeedMakerForConsumingCondition(this, getConsumingCondition());
    }

    private static class FeedMakerForConsumingCondition implements FeedMaker {

        final ChooseAdjunct chooseAdjunct;
        final Choose expression;
        final int consumingCondition;

        /**
         * Create the feed maker
         *
         * @param adjunct           The adjunct
         * @param consumingCondition the zero-based number of the consuming condition
         */

        public FeedMakerForConsumingCondition(ChooseAdjunct adjunct, int consumingCondition) {
            chooseAdjunct = adjunct;
            expression = (Choose) adjunct.getExpression();
            this.consumingCondition = consumingCondition;
        }

        @Override
        public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed uplevel, XPathContext context) throws XPathException {
            ItemFeed action = new ItemFeedForConsumingCondition(expression, consumingCondition, uplevel, context);
            // Wraps the action feed so that it receives the value of the consuming condition
            // through append.
            return new BooleanFnFeed.Positive(watchManager, expression, action, context);
        }
    }

    private static class ItemFeedForConsumingCondition extends ItemFeed {
        private final int consumingCondition;
        /**
         * Set when a condition before the consuming one was true. From then on the consuming
         * condition's value is ignored.
         */
        private boolean matched = false;
        BooleanEvaluator[] booleanEvaluators;

        public ItemFeedForConsumingCondition(Expression expression, int consumingCondition, ItemFeed next, XPathContext context) {
            super(expression, next, context);
            this.consumingCondition = consumingCondition;
        }


        /**
         * Open the feed for data to arrive, evaluating the conditions that precede the consuming one.
         *
         * @param terminator the terminator passed to the superclass
         * @throws XPathException if there's any kind of static or dynamic error
         */
        @Override
        public void open(Terminator terminator) throws XPathException {

            Choose expression = (Choose) getExpression();
            // The evaluators are fetched here, so append relies on open having run first.
            booleanEvaluators = expression.getConditionEvaluators();

            // The superclass is opened before any action output is produced, so the downstream
            // feed is open when processItems writes to it.
            super.open(terminator);
            // Evaluate all conditions up to the consuming one
            for (int i = 0; i < this.consumingCondition; i++) {
                boolean truth = booleanEvaluators[i].eval(getContext());
                if (truth) {
                    SequenceIterator iter = expression.getAction(i).iterate(getContext());
                    processItems(iter, getNextOutputter());
                    matched = true;
                    break;
                }
            }
        }

        /**
         * Receive the boolean value of the consuming condition and select the action to be performed.
         *
         * @param item the boolean value of the consuming condition
         * @throws XPathException if there is a dynamic error upstream
         */
        @Override
        public void append(Item item) throws XPathException {

            // The cast assumes the upstream feed delivers a BooleanValue.
            boolean truth = ((BooleanValue) item).getBooleanValue();
            Choose expression = (Choose) getExpression();
            Expression selectedAction = null;
            // If an earlier branch already produced output, nothing more is emitted.
            if (!matched) {
                if (truth) {
                    // True now; take the action associated with this condition
                    selectedAction = expression.getAction(consumingCondition);
                } else {
                    // Evaluate the conditions after the consuming one, which are motionless
                    for (int i = consumingCondition + 1; i < expression.size(); i++) {
                        if (booleanEvaluators[i].eval(getContext())) {
                            selectedAction = expression.getAction(i);
                            break;
                        }
                    }
                }
            }

            // This is null when no branch applies, for example when every condition is false and
            // there is no default action. The output is then empty.
            if (selectedAction != null) {
                SequenceIterator iter = selectedAction.iterate(getContext());
                processItems(iter, getNextOutputter());
            }
        }


    }

}
