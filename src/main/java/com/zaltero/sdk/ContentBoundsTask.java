/*
 * Computes one page's content bounding box on the task thread under DocLock and stores it in bbox.
 * The full page rectangle is used unless calcContentBBox returns a non-zero box.
 */
package com.zaltero.sdk;

import android.graphics.RectF;

import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.PDFPage;

class ContentBoundsTask extends Task {
    protected int pageIndex;
    protected RectF bbox;
    private PDFDoc doc;
    private int bboxType;

    public ContentBoundsTask(PageRenderController docManager, PDFDoc doc, int pageIndex, int bboxType, Task.CallBack callBack) {
        super(callBack);
        this.mDocManager = docManager;
        this.doc = doc;
        this.pageIndex = pageIndex;
        this.bboxType = bboxType;
    }

    private RectF computeContentBounds() {
        DocLock.getInstance().lock();

        RectF ret = new RectF();

        try {

            if ((doc == null) || (doc.isEmpty())) {
                throw new PDFException(6);
            }

            PDFPage page = getPage(doc, pageIndex, null);

            // An empty page fails with error 4 and leaves the returned RectF empty.
            if (page.isEmpty()) {
                mErr = 4;
                mStatus = -1;

                return ret;
            }

            // Fallback with top at the height and bottom at 0; e.g. a 612x792 page gives (0, 792,
            // 612, 0).
            ret.set(0, page.getHeight(), page.getWidth(), 0);

            com.zaltero.sdk.common.fxcrt.RectF cBounds = page.calcContentBBox(bboxType);

            float left = cBounds.getLeft();
            float right = cBounds.getRight();
            float top = cBounds.getTop();
            float bottom = cBounds.getBottom();

            // An all-zero box counts as no result, so the full-page fallback is kept.
            if (left != 0 || right != 0 || top != 0 || bottom != 0) {
                ret.set(new RectF(left, top, right, bottom));
            }

            mErr = 0;
            mStatus = 3;

            return ret;
        } catch (PDFException ex) {
            mErr = ex.getLastError();
            mStatus = -1;

            return ret;
        } finally {
            DocLock.getInstance().unlock();
        }
    }

    @Override
    protected void execute() {
        if (mStatus != 1) {
            return;
        }

        mStatus = 2;

        bbox = computeContentBounds();
    }
}
