package com.welromex.ee.parallel;

import com.welromex.ee.trans.Outcome;

import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.trans.XPathException;

/**
 * Runs the asynchronous tasks of one transformation, such as xsl:result-document instructions,
 * on a pool of threads. Each task reports its Outcome instead of throwing; the failures are
 * collected when the transformation waits for its child threads.
 */
public class ThreadManagerEE implements XPathContextMajor.ThreadManager {

    private final ExecutorService executor;
    private final CompletionService<Outcome<Boolean>> completionService;

    /**
     * Create a thread manager
     *
     * @param executor the pool of threads that runs the tasks
     */

    public ThreadManagerEE(ExecutorService executor) {
        this.executor = executor;
        this.completionService = new ExecutorCompletionService<>(executor);
    }

    /**
     * Get the service to which tasks are submitted
     *
     * @return the completion service
     */

    public CompletionService<Outcome<Boolean>> getCompletionService() {
        return completionService;
    }

    /**
     * Wait until every submitted task has finished, then report the first failure. No new task
     * is accepted afterwards.
     *
     * @throws XPathException the exception of the first task that failed
     */

    @Override
    public void waitForChildThreads() throws XPathException {
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            Future<Outcome<Boolean>> done;
            while ((done = completionService.poll()) != null) {
                Outcome<Boolean> outcome = done.get();
                if (!outcome.isSuccess()) {
                    Exception e = outcome.getException();
                    throw e instanceof XPathException ? (XPathException) e : new XPathException(e);
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new XPathException(e);
        }
    }
}
