package com.welromex.ee.trans;

/**
 * The outcome of a task run on another thread: either the result it produced, or the exception
 * that made it fail. The task hands this back instead of throwing, so that whoever collects the
 * results sees the failure on its own thread.
 *
 * @param <T> the type of the result
 */
public class Outcome<T> {

    private final T result;
    private final Exception exception;

    /**
     * Create the outcome of a task that succeeded
     *
     * @param result the result of the task
     */
    public Outcome(T result) {
        this.result = result;
        this.exception = null;
    }

    /**
     * Create the outcome of a task that failed
     *
     * @param exception the exception that made the task fail
     */
    public Outcome(Exception exception) {
        this.result = null;
        this.exception = exception;
    }

    /**
     * Ask whether the task succeeded
     *
     * @return true if the task produced a result, false if it failed with an exception
     */
    public boolean isSuccess() {
        return exception == null;
    }

    /**
     * Get the result of a task that succeeded
     *
     * @return the result, or null if the task failed
     */
    public T getResult() {
        return result;
    }

    /**
     * Get the exception of a task that failed
     *
     * @return the exception, or null if the task succeeded
     */
    public Exception getException() {
        return exception;
    }
}
