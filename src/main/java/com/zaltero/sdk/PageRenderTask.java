/*
 * Measures the pages of [begin, end) on the task thread under DocLock: the controller's widest
 * and tallest pages, from the XFA document when XFA is loaded.
 */
package com.zaltero.sdk;

class PageRenderTask extends Task {
    private final int begin;
    private final int end;

    protected PageRenderTask(PageRenderController docManager, int begin, int end, CallBack callBack) {
        super(callBack);
        this.mDocManager = docManager;
        this.begin = begin;
        this.end = end;
    }

    @Override
    protected void execute() {
        if (mStatus != 1) {
            return;
        }
        mStatus = 2;
        DocLock.getInstance().lock();
        try {
            if (mDocManager.isXfaLoaded()) {
                mDocManager.updateXfaPageSizes(mDocManager.getXfaDoc(), begin, end);
            } else {
                mDocManager.updateDocPageSizes(mDocManager.getDoc(), begin, end);
            }
            mStatus = 3;
        } finally {
            DocLock.getInstance().unlock();
        }
    }
}
