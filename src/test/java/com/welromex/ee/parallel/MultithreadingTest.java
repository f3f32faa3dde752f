/*
 * Tests the multithreading classes. PushToPull runs a push evaluator on another thread and hands
 * its items to a pulling iterator. The focus tracker a controller makes is shared by concurrent
 * readers, and ThreadManagerEE collects the outcomes of tasks submitted to its completion service.
 * Each test instance installs a multithreading factory that records every thread it makes, so
 * tests can check that writer threads end.
 */
package com.welromex.ee.parallel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.config.MultithreadingFactory;
import com.welromex.ee.trans.Outcome;

import net.sf.saxon.Controller;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

class MultithreadingTest {

    /**
     * Processor(true) must give an EnterpriseConfiguration, as the cast requires.
     */
    private final EnterpriseConfiguration config = (EnterpriseConfiguration) new Processor(true).getUnderlyingConfiguration();
    private final XPathContext context = new Controller(config).newXPathContext();
    private final List<Thread> threads = new ArrayList<>();

    /**
     * The overriding factory still makes threads through the default one and only appends each to
     * the list, so threads.get(0) is the first thread made in a test. JUnit builds a new instance
     * for each test method by default, so the list starts empty each time.
     */
    MultithreadingTest() {
        config.setMultithreadingFactory(new MultithreadingFactory(config) {
            @Override
            public Thread makeThread(Runnable task) {
                Thread thread = super.makeThread(task);
                threads.add(thread);
                return thread;
            }
        });
    }

    /** Writes the integers 1 to n (forever if n is negative), then fails if asked to. */
    private static PushEvaluator numbers(int n, boolean fail) {
        // When n is negative the condition n < 0 stays true, so the loop has no end of its own.
        return (out, c) -> {
            for (int i = 1; i <= n || n < 0; i++) {
                out.append(new Int64Value(i), Loc.NONE, ReceiverOption.NONE);
            }
            // The failure comes after all n items are written, so the reader sees them first.
            if (fail) {
                throw new XPathException("failed", "FOER0000");
            }
            return null;
        };
    }

    /**
     * Pulls until next returns null; every item must be an Int64Value.
     */
    private static List<Long> read(SequenceIterator iter) {
        List<Long> items = new ArrayList<>();
        for (Item item; (item = iter.next()) != null; ) {
            items.add(((Int64Value) item).longValue());
        }
        return items;
    }

    private static List<Long> upTo(int n) {
        List<Long> expected = new ArrayList<>();
        for (long i = 1; i <= n; i++) {
            expected.add(i);
        }
        return expected;
    }

    @Test
    void itemsPushedOnAnotherThreadArriveInOrder() {
        // more items than the queue holds, so the writer waits for the reader
        assertEquals(upTo(500), read(new PushToPull(numbers(500, false), context).getIterator()));
        // The error is raised on the writer thread and reaches the reader as an
        // UncheckedXPathException wrapping the original, with its code FOER0000 kept.
        SequenceIterator failing = new PushToPull(numbers(3, true), context).getIterator();
        UncheckedXPathException e = assertThrows(UncheckedXPathException.class, () -> read(failing));
        assertEquals("FOER0000", e.getXPathException().getErrorCodeLocalPart());
    }

    @Test
    void closingOrDroppingTheReaderStopsTheWriter() throws Exception {
        // After one item the reader closes, and the endless writer must then end within five
        // seconds.
        SequenceIterator endless = new PushToPull(numbers(-1, false), context).getIterator();
        assertEquals(1L, ((Int64Value) endless.next()).longValue());
        endless.close();
        threads.get(0).join(5000);
        assertFalse(threads.get(0).isAlive());

        // This iterator is dropped without close. The loop runs the collector up to 50 times,
        // waiting 100 ms each time, and the writer must end once the unreachable iterator is
        // collected.
        new PushToPull(numbers(-1, false), context).getIterator().next();
        for (int i = 0; i < 50 && threads.get(1).isAlive(); i++) {
            System.gc();
            threads.get(1).join(100);
        }
        assertFalse(threads.get(1).isAlive());
    }

    @Test
    void focusSharedByThreadsGivesEachItemOnceAndInOrder() throws Exception {
        int[] next = {0};
        // The counter sits in an array cell so the lambda can advance it. The base yields 1 to
        // 20000 and then null.
        SequenceIterator base = () -> next[0] < 20000 ? new Int64Value(++next[0]) : null;
        // Passing true asks for a tracker that several threads may share, and it must be the
        // multithreaded kind.
        FocusIterator focus = new Controller(config).makeFocusTracker(base, true);
        assertInstanceOf(MultithreadedFocusTrackingIterator.class, focus);
        List<List<Long>> seen = Collections.synchronizedList(new ArrayList<>());
        List<Thread> readers = new ArrayList<>();
        // Four readers pull from the same tracker at once.
        for (int t = 0; t < 4; t++) {
            readers.add(new Thread(() -> seen.add(read(focus))));
            readers.get(t).start();
        }
        List<Long> all = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            readers.get(t).join();
            // seen holds lists in the order readers finish, so index t need not be reader t's
            // list. After t + 1 joins, at least t + 1 lists exist.
            List<Long> one = seen.get(t);
            List<Long> sorted = new ArrayList<>(one);
            Collections.sort(sorted);
            // Each reader's share must be in ascending order.
            assertEquals(sorted, one);
            all.addAll(one);
        }
        Collections.sort(all);
        // Together the shares must hold 1 to 20000 exactly once; a lost or repeated item would
        // break the sorted comparison.
        assertEquals(upTo(20000), all);
    }

    @Test
    void resultDocumentTasksRunOnThePoolAndAFailureIsReportedAtTheEnd() {
        // The feature is set before makeThreadManager, whose result must then be the
        // ThreadManagerEE the cast expects.
        config.setConfigurationProperty(Feature.ALLOW_MULTITHREADING, true);
        ThreadManagerEE manager = (ThreadManagerEE) config.makeThreadManager();
        Set<Integer> written = ConcurrentHashMap.newKeySet();
        for (int i = 0; i < 8; i++) {
            int n = i;
            // each task reports its outcome as processResultDocument's tasks do
            manager.getCompletionService().submit(() -> n == 5
                    ? new Outcome<>(new XPathException("cannot write", "SXRD0001"))
                    : new Outcome<>(written.add(n)));
        }
        // waitForChildThreads reports the failing task's error as an XPathException with its code.
        // The set shows that the other seven tasks still ran.
        XPathException e = assertThrows(XPathException.class, manager::waitForChildThreads);
        assertEquals("SXRD0001", e.getErrorCodeLocalPart());
        assertEquals(Set.of(0, 1, 2, 3, 4, 6, 7), written);
    }
}
