/*
 * Saves a PDFDoc to a path on the task thread while holding DocLock, resuming the progressive save
 * until it leaves state 1. When an RmsManager is present, the save runs with zero flags and the
 * manager's finishSave, given the real flags, decides success. The result is reported only through
 * mStatus and mErr.
 */
package com.zaltero.sdk;

import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.rms.RmsManager;

class SaveAsTask extends Task {
    private PDFDoc doc;
    private String path;
    private int flags;
    private RmsManager rmsHandler;
    private boolean succeeded = false;

    protected SaveAsTask(PageRenderController docManager, PDFDoc doc, String path, int flags, Task.CallBack callBack) {
        super(callBack);
        this.mDocManager = docManager;
        this.doc = doc;
        this.path = path;
        this.flags = flags;
        this.rmsHandler = mDocManager.getRenderHandler();
    }

    protected PDFDoc getDoc() {
        return doc;
    }

    @Override
    protected void execute() {
        // Only a task at status 1 runs, and setting 2 right away keeps a second call from saving
        // again.
        if (mStatus != 1) {
            return;
        }
        mStatus = 2;
        try {
            DocLock.getInstance().lock();

            if ((doc == null) || (doc.isEmpty())) {
                throw new PDFException(6);
            }

            // With an RMS manager the flags are handed to it after saving instead.
            int nFlags = rmsHandler != null ? 0 : flags;
            Progressive progressive = doc.startSaveAs(path, nFlags, null);

            int state = 1;

            // Any end other than 2 leaves succeeded false, which gives status -1 and error 6.
            while (state == 1) {
                state = progressive.resume();
            }

            if (state == 2) {
                if (rmsHandler != null) {
                    succeeded = rmsHandler.finishSave(path, flags);
                } else {
                    succeeded = true;
                }
            }

            if (succeeded) {
                mErr = 0;
                mStatus = 3;
            } else {
                mErr = 6;
                mStatus = -1;
            }

        } catch (PDFException ex) {
            mErr = ex.getLastError();
            mStatus = -1;
        } finally {
            DocLock.getInstance().unlock();
        }
    }
}
