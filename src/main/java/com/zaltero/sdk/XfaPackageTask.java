/*
 * Opens an XFA package file on the task thread under DocLock and makes its XFA document the
 * controller's.
 */
package com.zaltero.sdk;

import com.zaltero.sdk.addon.xfa.XFADoc;
import com.zaltero.sdk.pdf.PDFDoc;

/**
 * Loads the file at path with no password and asks the controller to build an XFA document from
 * it; on success it installs that document with setXfaDoc. Status and error follow Task's scheme.
 */
class XfaPackageTask extends Task {
    private final String path;

    protected XfaPackageTask(PageRenderController docManager, String path, CallBack callBack) {
        super(callBack);
        this.mDocManager = docManager;
        this.path = path;
    }

    @Override
    protected void execute() {
        if (mStatus != 1) {
            return;
        }
        mStatus = 2;
        DocLock.getInstance().lock();
        try {
            PDFDoc doc = new PDFDoc(path);
            mErr = doc.load(null);
            XFADoc xfaDoc = mErr == 0 ? mDocManager.createXfaDoc(doc) : null;
            if (xfaDoc == null) {
                doc.delete();
                // A load error keeps its own code, while a document that loads but gives no XFA
                // document fails with 6; in both cases the loaded document is deleted.
                mErr = mErr != 0 ? mErr : 6;
                mStatus = -1;
                return;
            }
            mDocManager.setXfaDoc(xfaDoc);
            mStatus = 3;
        } catch (PDFException e) {
            mErr = e.getLastError();
            mStatus = -1;
        } finally {
            DocLock.getInstance().unlock();
        }
    }
}
