/*
 * Deletes a document on the task thread under DocLock.
 */
package com.zaltero.sdk;

import com.zaltero.sdk.pdf.PDFDoc;

class DocCloseTask extends Task {
    private final PDFDoc doc;

    protected DocCloseTask(PageRenderController docManager, PDFDoc doc, CallBack callBack) {
        super(callBack);
        this.mDocManager = docManager;
        this.doc = doc;
    }

    protected PDFDoc getDoc() {
        return doc;
    }

    @Override
    protected boolean canCancel() {
        return false;
    }

    @Override
    protected void execute() {
        // Runs only from status 1. It moves to status 2 while working and to status 3 with error 0
        // when done, so a second call returns without deleting again.
        if (mStatus != 1) {
            return;
        }
        mStatus = 2;
        DocLock.getInstance().lock();
        try {
            // A null document still ends in status 3, so a close with nothing open completes
            // normally.
            if (doc != null) {
                doc.delete();
            }
            mErr = 0;
            mStatus = 3;
        } finally {
            DocLock.getInstance().unlock();
        }
    }
}
