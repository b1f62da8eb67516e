/*
 * Measures a single page under the shared DocLock and stores its size, its display size and an
 * identity matrix. When the controller reports XFA loaded, the XFA page size is used; otherwise
 * the PDF page's basic info is read. Layout mode 2 parses the page as reflow to size it against
 * the view, and every other mode uses the raw size. Both non-reflow paths swap width and height in
 * landscape. Status and mErr follow the same scheme as the open task: 3 and 0 when done, -1 with
 * an error code when an exception is thrown or the reflow parse does not finish.
 */
package com.zaltero.sdk;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zaltero.sdk.addon.xfa.XFAPage;
import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.PDFPage;
import com.zaltero.sdk.pdf.PageBasicInfo;
import com.zaltero.sdk.pdf.ReflowPage;

/**
 * Get single page size.
 * First get origin page size. If layout mode is reflow, call setXXX method of ReflowPage
 * to get display size.
 */

class PageSizeTask2 extends Task {
    protected int layoutMode;
    protected int pageIndex;
    protected PointF pageSize;
    protected PointF displaySize;
    protected Matrix matrix;
    /**
     * Replaced in reflow mode by the view's reflow mode before parsing, so the field keeps the
     * flags that were actually used.
     */
    protected int parseFlags = 1;
    protected boolean continuous = false;
    private PDFDoc pdfDoc;

    protected PageSizeTask2(PageRenderController docManager, final PDFDoc pdfDoc, int pageIndex, int layoutMode, boolean continuous,
            int flags, int renderType, CallBack callback) {
        super(callback);
        this.mDocManager = docManager;
        this.pdfDoc = pdfDoc;
        this.pageIndex = pageIndex;
        this.layoutMode = layoutMode;
        this.continuous = continuous;
    }

    @Override
    protected void execute() {
        if (mStatus != 1) return;
        mStatus = 2;
        try {
        	DocLock.getInstance().lock();
            // The XFA path ignores layoutMode and the pdfDoc passed in, and reads from the
            // controller's XFA document instead.
            if (mDocManager.isXfaLoaded()) {
                if (mDocManager.getXfaDoc() == null) {
                    throw new PDFException(6);
                }
                XFAPage xfaPage = mDocManager.getXfaDoc().getPage(pageIndex);
                float width = xfaPage.getWidth();
                float height = xfaPage.getHeight();
                if (mDocManager.isLandscape()) {
                    pageSize = new PointF(height, width);
                    displaySize = new PointF(height, width);
                } else {
                    pageSize = new PointF(width, height);
                    displaySize = new PointF(width, height);
                }
                matrix = new Matrix();
            }
            else {
                if (pdfDoc == null || pdfDoc.isEmpty()) {
                    throw new PDFException(6);
                }
                PageBasicInfo info = pdfDoc.getPageBasicInfo(pageIndex);
                float width = info.getWidth();
                float height = info.getHeight();
                // calculate page info according to layout mode
                switch (layoutMode) {
                    case 2:
                        // In reflow mode pageSize is the unrotated page size, while displaySize is
                        // set from the reflow result below.
                        pageSize = new PointF(width, height);
                        {
                            Task.PauseCallbackImpl callback = new Task.PauseCallbackImpl(this, this.layoutMode, this.continuous, false);
                            PDFPage page = getPage(pdfDoc, pageIndex, callback);
                            callback.delete();

                            // No page means failure with mErr 6, and the unlock in finally still
                            // runs.
                            if (page == null) {
                                mErr = 6;
                                mStatus = -1;
                                return;
                            }

                            PDFViewCtrl pdfViewCtrl = mDocManager.getViewCtrl();

                            ReflowPage reflowPage = new ReflowPage(page);
                            float viewScale = pdfViewCtrl.getViewStatus().scale;
                            int paddingTop = 40;
                            int paddingLeft = 20;
                            // The paddings keep the reflow area 40 units shorter and 20 units
                            // narrower than the display view.
                            float pageScopeHeight = pdfViewCtrl.getDisplayViewHeight() - paddingTop;
                            float pageScopeWidth = pdfViewCtrl.getDisplayViewWidth() - paddingLeft;
                            float scopeScale = Math.max(pageScopeHeight, pageScopeWidth);
                            // The width ratio uses the smaller view side and the height ratio the
                            // larger one. For a 1080x1920 view and a 612x792 page: 1060/612≈1.732
                            // and 1880/792≈2.374, so reflowZoom = 1.2·1.732 ≈ 2.078.
                            float ratioW = Math.min(pageScopeHeight, pageScopeWidth) / width;
                            float ratioH = scopeScale / height;
                            float reflowZoom = 1.2f * Math.min(ratioW, ratioH);
                            // The floor of 0.25 keeps very large pages from shrinking the text to
                            // nothing.
                            reflowZoom = Math.max(0.25f, reflowZoom);
                            reflowPage.setScreenSize(pageScopeWidth,
                                    pageScopeHeight);
                            // Converted to a percentage and scaled by the current view scale; at
                            // scale 1 the example above gives 207. The result is then clamped to
                            // 25..1000.
                            int setZoom = (int) (100 * viewScale * reflowZoom);
                            if (setZoom < 25) {
                                setZoom = 25;
                            } else if (setZoom > 1000) {
                                setZoom = 1000;
                            }
                            reflowPage.setZoom(setZoom);
                            // The line spacing grows with the zoom, about 4.16 in the example
                            // above.
                            reflowPage.setLineSpace(2 * reflowZoom);
                            
                            parseFlags = pdfViewCtrl.getReflowMode();
                            reflowPage.setParseFlags(parseFlags);
                            
                            Task.PauseCallbackImpl parseCallback = new Task.PauseCallbackImpl(this, layoutMode, this.continuous, false);
                            Progressive progressive = reflowPage.startParse(parseCallback);
                            int ret = 1;
                            // 1: to be continued, 2: finished
                            while (ret == 1) {
                                ret = progressive.resume();
                            }
                            parseCallback.delete();
                            if (ret == 2) {
                                // The width is always the scope width, and the height is at least
                                // the scope height, so short content still fills one screen.
                                displaySize = new PointF(pageScopeWidth,
                                        Math
                                                .max(reflowPage
                                                        .getContentHeight(),
                                                        pageScopeHeight));
                                matrix = new Matrix();
                            } else {
                                mErr = 6;
                                mStatus = -1;
                                return;
                            }
                        }
                        break;
                    default:
                        if (mDocManager.isLandscape()) {
                            pageSize = new PointF(height, width);
                            displaySize = new PointF(height, width);
                        } else {
                            pageSize = new PointF(width, height);
                            displaySize = new PointF(width, height);
                        }
                        matrix = new Matrix();
                        break;

                }
            }
        	mErr = 0;
        	mStatus = 3;
        } catch (PDFException e) {
            mErr = e.getLastError();
            mStatus = -1;
        } finally {
        	DocLock.getInstance().unlock();
        }
    }
    @Override
    public String toString() {
    	return "PageSizeTask";
    }
}
