/*
 * Keeps seven priority queues of Tasks and runs at most one at a time through a TaskExecutor.
 * enqueue adds a task and calls scheduleNext, which takes the head of the highest non-empty queue,
 * removes it and hands it to the executor. When the executor reports completion, finishHandler
 * calls finish on the main looper, clears currentTask and schedules again. Cancelled tasks are
 * finished through cancelHandler without touching currentTask.
 */
package com.zaltero.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.ArrayList;

class TaskScheduler {
    private PDFViewCtrl viewCtrl;
    private TaskExecutor executor;
    private boolean accepting;
    private Task currentTask;
    private Handler finishHandler;
    private Handler cancelHandler;
    private ArrayList<ArrayList<Task>> priorityQueues;
    private ArrayList<Task> removeBuffer;

    protected TaskScheduler(PDFViewCtrl viewCtrl) {
        this.viewCtrl = viewCtrl;

        executor = new TaskExecutor(this);
        accepting = true;

        currentTask = null;

        priorityQueues = new ArrayList<ArrayList<Task>>();

        // Priorities index these lists directly, so getPriority must return a value from 0 to 6.
        for (int i = 0; i < 7; i++) {
            priorityQueues.add(new ArrayList<Task>(8));
        }

        removeBuffer = new ArrayList<Task>(8);

        finishHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 1: finished task, 3: finished modifying task
                switch (msg.what) {
                    case 1:
                    case 3:
                        Task task = (Task) msg.obj;
                        task.finish();
                        // scheduleNext returns early while currentTask is set, so it has to be
                        // cleared first for the next task to start.
                        currentTask = null;
                        scheduleNext();
                        break;
                }
            }
        };

        cancelHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                    case 3:
                        Task task = (Task) msg.obj;
                        task.finish();
                        break;
                }
            }
        };
    }

    private Task pickNextTask() {
        // While auto-scrolling only the priority 4 queue is served, at background thread priority.
        if (AndroidCompat.initialized && viewCtrl.isAutoScrolling()) {
            ArrayList<Task> tasks = priorityQueues.get(4);

            if (tasks.size() > 0) {
                Task task = tasks.get(0);
                task.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                return task;
            }

            return null;
        }

        // Highest index first, and within a queue the oldest task first.
        for (int i = 6; i >= 0; i--) {
            ArrayList<Task> tasks = priorityQueues.get(i);

            if (tasks.size() > 0) {
                return tasks.get(0);
            }
        }

        return null;
    }

    protected void enable() {
        accepting = true;
    }

    protected Task getCurrentTask() {
        return currentTask;
    }

    protected void scheduleNext() {
        if (null != currentTask) {
            return;
        }

        currentTask = pickNextTask();

        if (null != currentTask) {
            removeFromQueue(currentTask);
            executor.execute(currentTask);
        }
    }

    private boolean removeFromQueue(Task task) {
        return priorityQueues.get(task.getPriority()).remove(task);
    }

    protected void disable() {
        accepting = false;
    }

    /**
     * Only a cancellable task still waiting in its queue gets cancelled; a running or already
     * removed task is left alone. The return value is true in every case.
     */
    protected boolean cancelTask(Task task) {
        if (task.canCancel()) {
            if (removeFromQueue(task)) {
                task.cancel();
                notifyFinished(task, true, true);
            }
        }
        return true;
    }

    protected Task enqueue(Task task) {
        // Refused with a null result while disabled, or while the executor's pool size is 3 or 4.
        if (accepting && executor.getPoolSize() != 3 && executor.getPoolSize() != 4) {
            priorityQueues.get(task.getPriority()).add(task);
            scheduleNext();
            return task;
        }

        return null;
    }

    /**
     * isDismiss is not read. Cancelled tasks are collected in removeBuffer and removed after each
     * queue's loop, because removing inside the for-each would throw
     * ConcurrentModificationException.
     */
    protected void cancelAll(boolean isDismiss) {

        for (ArrayList<Task> queue : priorityQueues) {

            for (Task task : queue) {

                if (!task.canCancel()) {
                    continue;
                }

                task.cancel();
                notifyFinished(task, true, true);
                removeBuffer.add(task);
            }

            queue.removeAll(removeBuffer);
            removeBuffer.clear();
        }
    }

    /**
     * The message carries what 3 for modifying tasks and 1 otherwise. With onThread and cancel it
     * is posted to cancelHandler; with onThread alone finish runs directly on the caller's thread;
     * otherwise finishHandler receives it, which also advances the schedule. The executor uses
     * this last path.
     */
    protected void notifyFinished(Task task, boolean onThread, boolean cancel) {
        Message msg = Message.obtain();
        if (task.isModify()) {
            msg.what = 3;
        } else {
            msg.what = 1;
        }

        msg.obj = task;

        if (onThread) {
            if (cancel) {
                cancelHandler.sendMessage(msg);
            } else {
                task.finish();
            }
        } else {
            finishHandler.sendMessage(msg);
        }
    }
}
