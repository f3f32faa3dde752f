package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.parallel.ThreadManagerEE;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

/**
 * Makes the threads, thread pools and multithreaded iterators of the Enterprise Edition. All
 * threads are daemon threads, so work that is abandoned never keeps the application alive.
 */
public class MultithreadingFactory {

    private final EnterpriseConfiguration config;

    /**
     * Create the factory for a configuration
     *
     * @param config the configuration
     */

    public MultithreadingFactory(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Make a thread that runs a task
     *
     * @param task the task
     * @return the new thread, not yet started
     */

    public Thread makeThread(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Make a pool with a fixed number of threads
     *
     * @param threadCount the number of threads
     * @return the pool
     */

    public ExecutorService makeExecutorService(int threadCount) {
        return Executors.newFixedThreadPool(threadCount, this::makeThread);
    }

    /**
     * Make a thread manager for the asynchronous tasks of one transformation, with as many threads
     * as the configuration allows for xsl:result-document
     *
     * @return the thread manager
     */

    public ThreadManagerEE makeThreadManager() {
        return new ThreadManagerEE(makeExecutorService(Math.max(1, config.getResultDocumentThreadsLimit())));
    }

    /**
     * Make an iterator that applies a mapping function to the items of a sequence on several
     * threads at once, and delivers the results in the order of the input. An item that maps to
     * null yields nothing.
     *
     * @param base   the input sequence
     * @param action the mapping function
     * @return the iterator over the results
     */

    public SequenceIterator makeMultithreadedItemMappingIterator(SequenceIterator base, ItemMappingFunction action) {
        int threads = Runtime.getRuntime().availableProcessors();
        ExecutorService executor = makeExecutorService(threads);
        Deque<Future<Item>> pending = new ArrayDeque<>();
        return new SequenceIterator() {
            private boolean exhausted = false;

            @Override
            public Item next() {
                while (true) {
                    // Keep one task running per thread ahead of the results taken so far
                    while (!exhausted && pending.size() < threads) {
                        Item item = base.next();
                        if (item == null) {
                            exhausted = true;
                            executor.shutdown();
                        } else {
                            pending.add(executor.submit(() -> action.mapItem(item)));
                        }
                    }
                    Future<Item> first = pending.poll();
                    if (first == null) {
                        return null;
                    }
                    Item result = resultOf(first);
                    if (result != null) {
                        return result;
                    }
                }
            }

            @Override
            public void close() {
                executor.shutdownNow();
                base.close();
            }
        };
    }

    private static Item resultOf(Future<Item> task) {
        try {
            return task.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof UncheckedXPathException) {
                throw (UncheckedXPathException) cause;
            }
            throw new UncheckedXPathException(
                    cause instanceof XPathException ? (XPathException) cause : new XPathException(cause));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UncheckedXPathException(new XPathException(e));
        }
    }
}
