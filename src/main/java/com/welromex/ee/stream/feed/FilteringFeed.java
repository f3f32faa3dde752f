/*
 * Passes on only the selected items and parent nodes that a Filter accepts, numbering each by its
 * position as it arrives. Parent nodes are forwarded as start/end pairs: the start-time decision
 * is kept on a stack so that each end event can follow it. Atomic or grounded items are checked
 * one by one in append. When the filter answers DONE and a Terminator exists, further input is
 * ignored, and if the WatchManager allows early exit, the downstream outputter is closed and the
 * stream is terminated.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * This feed gets a stream of selected items and passes on those that match a filter. When the filter
 * reports that no further items can match, the feed stops, and terminates the stream early if the
 * WatchManager allows it.
 */
public class FilteringFeed extends GroundedItemFeed {

    private WatchManager watchManager;
    private final Filter filter;
    /**
     * A 1-based counter shared by parent nodes and appended items; it is reset by open.
     */
    private int position;
    /**
     * One entry per started parent node, recording whether its start was forwarded, so the
     * matching end event is forwarded only in that case.
     */
    private final Stack<Boolean> matchStack = new Stack<>();
    private boolean terminated;
    /**
     * Set only together with terminated, when the early-exit path has already closed the
     * outputter.
     */
    private boolean closed;


    public FilteringFeed(WatchManager watchManager, ItemFeed nextFeed, XPathContext context, Filter filter) {
        super(nextFeed, context);
        this.watchManager = watchManager;
        this.filter = filter;

    }
    public void open(Terminator terminator) throws XPathException
    {
        getResultFeed().open(terminator);
        position = 0;
        terminated = false;
        closed = false;
    }

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId)
            throws XPathException {
        if (!terminated) {
            FilterResult match = filter.matches(node, ++position);
            // A value is pushed even for non-matching nodes, so that every end event pops the
            // entry belonging to its own start.
            matchStack.push(match == FilterResult.MATCHES);
            if (match == FilterResult.MATCHES) {
                return getResultFeed().startSelectedParentNode(node, locationId);
            } else if (match == FilterResult.DONE && getTerminator() != null){
                // Filter is complete. No more items will match
                // Terminate the stream if early exit is allowed
                terminated = true;
                // The outputter is closed before terminating, and the closed flag stops close()
                // from closing it a second time.
                if (watchManager.allowsEarlyExit()) {
                    closed = true;
                    getNextOutputter().close();
                    getTerminator().terminate();
                }
                return null;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public void endSelectedParentNode(Location locationId) throws XPathException {
        // After termination nothing is popped, so entries pushed earlier stay on the stack.
        if (!terminated) {
            boolean matches = matchStack.pop();
            if (matches) {
                getResultFeed().endSelectedParentNode(locationId);
            }
        }
    }

    public void append(Item item) throws XPathException {
        if (!terminated && !hasFailed()) {
            try {
                // The counter is pre-incremented, so the first item is tested at position 1. A
                // filter exception goes to dynamicError, after which hasFailed blocks all later
                // appends.
                FilterResult match = filter.matches(item, ++position);
                if (match == FilterResult.MATCHES) {
                    getNextOutputter().append(item);
                } else if (match == FilterResult.DONE && getTerminator() != null){
                    // Filter is complete. No more items will match
                    // Terminate the stream if early exit is allowed
                    terminated = true;
                    if (watchManager.allowsEarlyExit()) {
                        closed = true;
                        getNextOutputter().close();
                        getTerminator().terminate();
                    }
                }
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
    }

    public void close() throws XPathException
    {
        // Because closed implies terminated, this closes the outputter exactly when the early-exit
        // path has not already done so.
        if (!terminated && !hasFailed() || !closed) {
            getNextOutputter().close();
        }
    }

    /**
     * Result of filtering a given item
     */
    public enum FilterResult {
        /**
         * DONE acts like SKIP when no Terminator is set, because termination is then never
         * started.
         */
        SKIP,
        MATCHES,
        DONE
    }

    @FunctionalInterface
    public interface Filter {
        public FilterResult matches(Item item, int position) throws XPathException;
    }

    @FunctionalInterface
    public interface FilterDelegate {
        public FilterResult matches(Item item, int position) throws XPathException;
    }

    static public class FilterLambda implements Filter {

        private final FilterDelegate delegate;

        public FilterLambda(FilterDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        public FilterResult matches(Item item, int position) throws XPathException {
            return delegate.matches(item, position);
        }

    }

    /**
     * Every item passes. OpaqueFilter answers DONE at position 1, so with a Terminator nothing is
     * passed on.
     */
    static public FilterLambda TransparentFilter = new FilterLambda((item, position) -> FilterResult.MATCHES);

    static public FilterLambda OpaqueFilter = new FilterLambda((item, position) -> FilterResult.DONE);

}
