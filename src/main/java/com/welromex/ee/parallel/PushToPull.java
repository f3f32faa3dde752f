package com.welromex.ee.parallel;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.trans.Outcome;

import java.io.Closeable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.java.CleanerProxy;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * Runs a push evaluator on a separate thread that writes into a queue bounded at 50 items. The
 * caller reads the items back through an iterator. When 50 items are waiting, the producer blocks.
 */
public class PushToPull {

    private final PushEvaluator expression;
    private final XPathContext context;

    private final BlockingQueue<Outcome<Item>> queue = new ArrayBlockingQueue<Outcome<Item>>(50);

    /**
     * The end marker is detected by identity, so a string "finished" produced by the query is
     * never mistaken for the end.
     */
    private static final Item STOPPER = new StringValue(Latin1.of("finished"));

    /**
     * Create a push-to-pull converter.
     *
     * @param expression the push expression to be converted
     * @param context the XPath dynamic context at the point where the push expression is invoked
     */

    public PushToPull(PushEvaluator expression, XPathContext context) {
        this.expression = expression;
        this.context = context;
    }

    private static class QueueWriter extends SequenceWriter {
        private final BlockingQueue<Outcome<Item>> queue;

        public QueueWriter(BlockingQueue<Outcome<Item>> queue, PipelineConfiguration pipe) {
            super(pipe);
            this.queue = queue;
        }

        /**
         * Output one item.
         *
         * @param item the item to be written
         * @throws net.sf.saxon.trans.XPathException if a non-recoverable error occurs
         */
        @Override
        public void write(Item item) throws XPathException {
            // close() interrupts this thread. The resulting QuitParsingException(true) tells run()
            // that the consumer has stopped, so no end marker is written.
            if (Thread.currentThread().isInterrupted()) {
                // we've been stopped so the main thread doesn't come looking for us
                throw new QuitParsingException(true);
            }
            try {
                queue.put(new Outcome<Item>(item));
            } catch (InterruptedException e) {
                // we've been stopped so the main thread doesn't come looking for us
                throw new QuitParsingException(true);
            }
        }

        public void notify(XPathException exception) {
            try {
                // having caught the error, we must communicate this to the consumer and then end
                queue.clear();
                queue.put(new Outcome<Item>(exception));
            } catch (InterruptedException e) {
                // we were calling put on an empty queue so it shouldn't happen
                System.err.println("Caught interruption");
            }
        }
    }

    private static class Provider implements Runnable {

        private final XPathContext context;
        private final BlockingQueue<Outcome<Item>> queue;
        private final PushEvaluator expression;

        public Provider(PushEvaluator expression, BlockingQueue<Outcome<Item>> queue, XPathContext context) {
            this.expression = expression;
            this.queue = queue;
            this.context = context;
        }

        @Override
        public void run() {
            PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
            pipe.setXPathContext(context);
            QueueWriter q = new QueueWriter(queue, pipe);
            try {
                TailCall tc = expression.processLeavingTail(new ComplexContentOutputter(q), context);
                Expression.dispatchTailCall(tc);
                q.write(STOPPER);
            } catch (QuitParsingException quit) {
                // If the quit did not come from the consumer, the end marker is still written so
                // the consumer is not left waiting.
                if (!quit.isNotifiedByConsumer()) {
                    try {
                        q.write(STOPPER);
                    } catch (XPathException e) {
                        e.printStackTrace();
                    }
                }
            } catch (XPathException err) {
                // An error ends production. No end marker follows, so the consumer receives the
                // exception instead.
                q.notify(err);
            }
        }
    }

    public SequenceIterator getIterator() {

        // need to create a thread which will write the results to a queue,
        // and return an iterator to the queue that we can hand back.

        EnterpriseConfiguration config = (EnterpriseConfiguration) context.getConfiguration();
        Thread provider = config.getMultithreadingFactory().makeThread(new Provider(expression, queue, context));
        provider.start();
        return new PushToPullIterator(provider, queue, context);
    }


    private static class PushToPullIterator implements SequenceIterator, Closeable {

        private final Thread provider;
        private final BlockingQueue<Outcome<Item>> queue;
        private boolean allDone = false;
        private final CleanerProxy.CleanableProxy cleanable;

        /**
         * Create an iterator, which is a front-end the queue used to marshall the items
         * written by the asynchronous writer, which corresponds to the main thread's reader.
         * Register a cleaning action to ensure that the thread is stopped if the iterator
         * is garbage collected.
         *
         * @param provider the asynchronous writer
         * @param queue    the queue that marshalls the results produced by the writer and the
         *                 reader (this iterator)
         * @param context  the XPath dynamic context in the main thread. This is passed simply so
         *                 the associated Configuration can be referenced for the purpose of
         *                 registering the cleanable object.
         */
        public PushToPullIterator(Thread provider, BlockingQueue<Outcome<Item>> queue, XPathContext context) {
            this.provider = provider;
            this.queue = queue;
            // register a cleaning action whose purpose is purely to stop the provider thread. This prevents
            // memory leaks if the iterator is not explicitly closed. The iterator is not referenced by the
            // provider thread so this cleaning action can be run when the iterator is garbage collected.
            cleanable = context.getConfiguration().registerCleanupAction(this, getCleaningAction(provider));
        }

        /**
         * Get the next item in the sequence. <BR>
         *
         * @return the next Item. If there are no more items, return null.
         * @throws net.sf.saxon.trans.UncheckedXPathException
         *          to indicate a failure when returning the next item from the sequence
         */
        /*@Nullable*/

        @Override
        public Item next() {
            if (allDone) {
                return null;
            } else {
                try {
                    // This blocks until the producer writes. An interrupt of the reading thread
                    // surfaces as an UncheckedXPathException.
                    Outcome<Item> next = queue.take();
                    if (!next.isSuccess()) {
                        XPathException xpe = XPathException.makeXPathException(next.getException());
                        throw new UncheckedXPathException(xpe);
                    } else {
                        Item item = next.getResult();
                        if (item == STOPPER) {
                            allDone = true;
                            return null;
                        } else {
                            return item;
                        }
                    }
                } catch (InterruptedException e) {
                    XPathException xpie = XPathException.makeXPathException(e);
                    throw new UncheckedXPathException(xpie);
                }
            }
        }

        @Override
        public void close() {
            // After close, next() returns null without touching the queue. Interrupting the
            // provider releases it if it is blocked in put.
            allDone = true;
            if (cleanable != null) {
                cleanable.clean();
            } else if (provider != null) {
                provider.interrupt();
            }
        }

        /**
         * The method is static and captures only the thread, never the iterator. The cleaning
         * action therefore does not keep the iterator reachable, and it can run once the iterator
         * is collected.
         */
        private static Runnable getCleaningAction(Thread provider) {
            return () -> provider.interrupt();
        }
    }

}
