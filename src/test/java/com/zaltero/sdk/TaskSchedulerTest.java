/*
 * Drives a TaskScheduler built on a PDFViewCtrl with tasks that log their names, and checks run
 * order by priority, cancellation and the enabled switch. A gate task blocks the executor on a
 * latch, so the rest queue up before any of them is chosen. runAll opens the latch and polls until
 * no task is current.
 */
package com.zaltero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {
    private final List<String> ran = new ArrayList<>();
    private final CountDownLatch gate = new CountDownLatch(1);
    private TaskScheduler scheduler;
    private PDFViewCtrl viewCtrl;

    /**
     * Records its name when it runs; the gate task holds the executor until the gate opens.
     */
    private class NamedTask extends Task {
        final String name;
        boolean finished;

        NamedTask(String name, int priority) {
            super(null);
            this.name = name;
            setPriority(priority);
        }

        @Override
        protected void execute() {
            if (name.equals("gate")) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // execute runs off the test thread, because the gate blocks here until the test thread
            // opens it, so the shared log is written under its lock.
            synchronized (ran) {
                ran.add(name);
            }
            mStatus = 3;
        }

        @Override
        protected void finish() {
            finished = true;
        }
    }

    @Before
    public void setUp() {
        viewCtrl = TestSupport.newViewCtrl();
        scheduler = new TaskScheduler(viewCtrl);
    }

    private void runAll() {
        gate.countDown();
        TestSupport.waitFor(() -> scheduler.getCurrentTask() == null);
    }

    @Test
    public void highestPriorityRunsFirst() {
        scheduler.enqueue(new NamedTask("gate", 3));
        scheduler.enqueue(new NamedTask("low", 1));
        scheduler.enqueue(new NamedTask("high", 5));
        scheduler.enqueue(new NamedTask("middle", 3));
        runAll();
        // The gate was already running when the others arrived, so it runs first; the rest run in
        // priority order 5, 3, 1.
        assertEquals(List.of("gate", "high", "middle", "low"), ran);
    }

    @Test
    public void cancelTaskCancelsOnlyQueuedCancellableTasks() {
        scheduler.enqueue(new NamedTask("gate", 3));
        NamedTask queued = new NamedTask("queued", 3);
        scheduler.enqueue(queued);
        Task open = new OpenDocumentTask2(viewCtrl.controller, "/missing.pdf", null, null);
        scheduler.enqueue(open);

        assertTrue(scheduler.cancelTask(queued));
        // cancelTask returns true for both, yet only the NamedTask is marked canceled and
        // finished; the open task still runs and reports error 1 for the missing file.
        assertTrue(scheduler.cancelTask(open));
        assertTrue(queued.isCanceled());
        assertFalse(open.isCanceled());
        TestSupport.waitFor(() -> queued.finished);
        runAll();
        assertEquals(List.of("gate"), ran);
        assertEquals(1, open.errorCode());
    }

    @Test
    public void enqueueIsRefusedWhileDisabled() {
        scheduler.disable();
        // While disabled, enqueue returns null and the task never runs; after enable it returns
        // the task it was given.
        assertNull(scheduler.enqueue(new NamedTask("refused", 3)));
        scheduler.enable();
        NamedTask accepted = new NamedTask("accepted", 3);
        assertSame(accepted, scheduler.enqueue(accepted));
        runAll();
        assertEquals(List.of("accepted"), ran);
    }
}
