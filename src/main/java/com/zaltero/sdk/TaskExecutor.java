/*
 * Runs tasks on a single-thread pool named task-pool whose queue holds up to 1024 runnables;
 * AbortPolicy rejects with an exception once the queue is full. execute stores the task in one
 * field, calls prepare and submits this object, so run picks up whichever task was stored last.
 * Afterwards run reports to the TaskScheduler, which then picks the next task.
 */
package com.zaltero.sdk;

import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class TaskExecutor implements Runnable {
    private ExecutorService pool;
    private TaskScheduler scheduler;
    private Task task;
    private int poolSize;

    protected TaskExecutor(TaskScheduler scheduler) {
        this.scheduler = scheduler;
        poolSize = 1;

        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setName("task-pool");
                return t;
            }
        };

        pool = new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1024), threadFactory, new ThreadPoolExecutor.AbortPolicy());
    }

    protected int getPoolSize() {
        return poolSize;
    }

    @Override
    public void run() {
        Task task = this.task;

        // The pooled thread takes on each task's own priority; with no task it falls back to
        // background priority.
        Process.setThreadPriority(task != null ? task.getThreadPriority() : Process.THREAD_PRIORITY_BACKGROUND);

        if (task != null) {
            if (!task.isCanceled() && task.getStatus() == 1) {
                task.execute();
            }

            scheduler.notifyFinished(task, false, false);
        }
    }

    protected void execute(Task task) {
        this.task = task;
        task.prepare();
        pool.execute(this);
    }
}
