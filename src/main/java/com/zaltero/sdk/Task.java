/*
 * Base of the work that the TaskScheduler runs on its executor thread. A task starts queued
 * (status 1); execute moves it to running (2) and ends it done (3) or failed (-1, with mErr).
 * finish runs on the main looper and hands the task to its callback.
 */
package com.zaltero.sdk;

import android.os.Process;

import com.zaltero.sdk.common.PauseCallback;
import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.PDFPage;
import com.zaltero.sdk.rms.RmsManager;

import java.util.ArrayList;

abstract class Task {
    interface CallBack {
        void result(Task task);
    }

    /**
     * Asks the engine to pause as soon as its task has been cancelled.
     */
    static class PauseCallbackImpl extends PauseCallback {
        private final Task task;

        PauseCallbackImpl(Task task, int layoutMode, boolean continuous, boolean progressive) {
            this.task = task;
        }

        @Override
        public boolean needPauseNow() {
            return task.isCanceled();
        }
    }

    protected int mStatus = 1;
    protected int mErr = 0;
    protected PageRenderController mDocManager;
    protected ArrayList<CallBack> mAttachedCallbacks;
    private final CallBack mCallback;
    private volatile boolean mCanceled = false;
    private int mPriority = 3;
    private int mThreadPriority = Process.THREAD_PRIORITY_DEFAULT;

    protected Task(CallBack callback) {
        mCallback = callback;
    }

    protected abstract void execute();

    /**
     * Runs on the main looper just before the task goes to the executor thread.
     */
    protected void prepare() {
    }

    protected void finish() {
        if (mCallback != null) {
            mCallback.result(this);
        }
    }

    protected void cancel() {
        mCanceled = true;
    }

    protected boolean isCanceled() {
        return mCanceled;
    }

    protected boolean canCancel() {
        return true;
    }

    protected int getStatus() {
        return mStatus;
    }

    protected boolean exeSuccess() {
        return mStatus == 3;
    }

    protected int errorCode() {
        return mErr;
    }

    protected int extErrorCode() {
        return 0;
    }

    protected int getPriority() {
        return mPriority;
    }

    protected void setPriority(int priority) {
        mPriority = priority;
    }

    protected int getThreadPriority() {
        return mThreadPriority;
    }

    protected void setThreadPriority(int priority) {
        mThreadPriority = priority;
    }

    protected boolean isModify() {
        return false;
    }

    protected void attachCallback(CallBack callback) {
        if (mAttachedCallbacks == null) {
            mAttachedCallbacks = new ArrayList<>(2);
        }
        mAttachedCallbacks.add(callback);
    }

    /**
     * Hands the attached callbacks over to the other task, which reports to them instead.
     */
    protected void deliverCallbacks(Task task) {
        if (mAttachedCallbacks != null) {
            for (CallBack callback : mAttachedCallbacks) {
                task.attachCallback(callback);
            }
            mAttachedCallbacks = null;
        }
    }

    /**
     * The page, parsed; null when it can't be parsed.
     */
    protected PDFPage getPage(PDFDoc doc, int pageIndex, PauseCallback pause) throws PDFException {
        PDFPage page = doc.getPage(pageIndex);
        if (!page.isParsed()) {
            Progressive progressive = page.startParse(0, pause, false);
            int state = 1;
            while (state == 1) {
                state = progressive.resume();
            }
            if (state != 2) {
                return null;
            }
        }
        return page;
    }

    protected boolean isCDRM(PDFDoc doc) {
        return doc.isCDRM();
    }

    /**
     * The controller's render handler, created and set when it has none.
     */
    protected RmsManager getOrCreateRMSManager() {
        RmsManager manager = mDocManager.getRenderHandler();
        if (manager == null) {
            manager = new RmsManager();
            mDocManager.setRenderHandler(manager);
        }
        return manager;
    }
}
