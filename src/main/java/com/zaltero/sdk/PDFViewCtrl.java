/*
 * The public view of the library: a FrameLayout holding the PageLayoutView that shows the pages,
 * and the PageRenderController that runs the document jobs. Document entries hand their work to
 * the controller and report through a ResultCallback; view entries change the shared view state
 * (AnnotStyle) and lay the pages again.
 */
package com.zaltero.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.PageBasicInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class PDFViewCtrl extends FrameLayout {
    /**
     * Draws on a page after the page is drawn, in the page's coordinates.
     */
    public interface DrawEventListener {
        void onDraw(int pageIndex, Canvas canvas);
    }

    /**
     * Where an http document is cached, and whether the whole file is fetched at once.
     */
    public static class CacheOption {
        private final String cacheFile;
        private final boolean downloadAll;

        public CacheOption(String cacheFile, boolean downloadAll) {
            this.cacheFile = cacheFile;
            this.downloadAll = downloadAll;
        }

        public String getCacheFile() {
            return cacheFile;
        }

        public boolean isDownloadAll() {
            return downloadAll;
        }
    }

    /**
     * Headers sent with the requests for an http document.
     */
    public static class HttpRequestProperties {
        /**
         * LinkedHashMap keeps headers in insertion order; setting a name again replaces its value
         * in place. getHeaders returns this map itself, not a copy.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();

        public void setRequestProperty(String name, String value) {
            headers.put(name, value);
        }

        public Map<String, String> getHeaders() {
            return headers;
        }
    }

    /**
     * The same object is handed to PageLayoutView through getViewStatus. Scroll, layout mode, page
     * step, zoom mode and rotation written here are read there directly.
     */
    private final AnnotStyle viewState = new AnnotStyle();
    /**
     * Package-visible so code in this package, such as the example's waitFor, can poll its current
     * task.
     */
    final PageRenderController controller;
    private final PageLayoutView container;
    private final ArrayList<DrawEventListener> drawListeners = new ArrayList<>();
    private PDFDoc doc;
    private UIExtensionsManager uiExtensionsManager;
    private boolean autoScrolling;

    public PDFViewCtrl(Context context) {
        super(context);
        // Stores the application context on a shared singleton, so each newly constructed view
        // overwrites it.
        SDKUtil.getInstance().context = context.getApplicationContext();
        // The display size is captured once through the static flag; views constructed later with
        // other metrics keep the first value.
        if (!AndroidCompat.initialized) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            AndroidCompat.displaySize = new Point(metrics.widthPixels, metrics.heightPixels);
            AndroidCompat.initialized = true;
        }
        // The controller must exist before the container, because PageLayoutView takes it and
        // reads the view state through this view.
        controller = new PageRenderController(this);
        container = new PageLayoutView(context, this, controller);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // ---- documents

    public void openDoc(String path, byte[] password, ResultCallback<PDFDoc, Integer, Integer> callback) {
        // All four open entries wrap their callback with opened, so the view state resets the same
        // way whichever source the document comes from.
        controller.openDocument(path, password, opened(callback));
    }

    public void openDoc(byte[] buffer, byte[] password, ResultCallback<PDFDoc, Integer, Integer> callback) {
        controller.openDocumentFromBytes(buffer, password, opened(callback));
    }

    public void openDoc(Uri uri, byte[] password, String cachePath, ResultCallback<PDFDoc, Integer, Integer> callback) {
        controller.openFromUri(uri, password, cachePath, opened(callback));
    }

    public void openDocFromUrl(String url, byte[] password, CacheOption option, HttpRequestProperties properties,
                               ResultCallback<PDFDoc, Integer, Integer> callback) {
        controller.openFromUrl(url, password, option, properties, opened(callback));
    }

    /**
     * On success it keeps the document, sets the loaded flag, returns the scroll to 0,0 and drops
     * cached page sizes. It then builds one page view per page and invalidates all renders, all
     * before the caller's callback runs. By then getPageCount and isDocumentOpened already reflect
     * the new document. On failure only the caller's callback runs.
     */
    private ResultCallback<PDFDoc, Integer, Integer> opened(final ResultCallback<PDFDoc, Integer, Integer> callback) {
        return (success, pdfDoc, error, extError) -> {
            if (success) {
                doc = pdfDoc;
                viewState.docLoaded = true;
                viewState.scrollX = viewState.scrollY = 0;
                controller.clearPageInfos();
                container.openPages();
                controller.invalidateAll();
            }
            if (callback != null) {
                callback.onResult(success, pdfDoc, error, extError);
            }
        };
    }

    /**
     * The page views are dropped before the controller closes the document. doc is set to null
     * whatever the close reports.
     */
    public void closeDoc(final ResultCallback<PDFDoc, Integer, Integer> callback) {
        container.closePages();
        controller.closeDocument(doc, (success, pdfDoc, error, extError) -> {
            doc = null;
            if (callback != null) {
                callback.onResult(success, pdfDoc, error, extError);
            }
        });
    }

    public void saveDoc(String path, int flags, ResultCallback<PDFDoc, Integer, Integer> callback) {
        // The caller's callback is passed on unwrapped, so a save changes no view state.
        controller.saveAs(doc, path, flags, callback);
    }

    public void openXfaPackage(String path) {
        controller.openXfaPackage(path);
    }

    public void setAppProviderCallback(com.zaltero.sdk.addon.xfa.AppProviderCallback callback) {
        controller.setAppProviderCallback(callback);
    }

    public PDFDoc getDoc() {
        return doc;
    }

    public int getPageCount() {
        try {
            // A loaded XFA document takes precedence over the PDF. A missing or empty PDF and any
            // PDFException both give 0, so loops bounded by the count do nothing.
            if (controller.isXfaLoaded() && controller.getXfaDoc() != null) {
                return controller.getXfaDoc().getPageCount();
            }
            return doc == null || doc.isEmpty() ? 0 : doc.getPageCount();
        } catch (PDFException e) {
            return 0;
        }
    }

    public boolean isDocumentOpened() {
        // Reflects the flag set by a successful open, not whether doc is non-null.
        return viewState.docLoaded;
    }

    public boolean isCDRM() {
        return doc != null && doc.isCDRM();
    }

    /**
     * The page's size as its own rotation shows it, before the view's; null when there is no such
     * page.
     */
    public PointF getPageSize(int pageIndex) {
        try {
            if (controller.isXfaLoaded() && controller.getXfaDoc() != null) {
                com.zaltero.sdk.addon.xfa.XFAPage page = controller.getXfaDoc().getPage(pageIndex);
                return new PointF(page.getWidth(), page.getHeight());
            }
            if (doc == null || doc.isEmpty()) {
                return null;
            }
            PageBasicInfo info = doc.getPageBasicInfo(pageIndex);
            return new PointF(info.getWidth(), info.getHeight());
        } catch (PDFException e) {
            return null;
        }
    }

    // ---- page edits

    public boolean insertPages(int dstIndex, PDFDoc src, int[] ranges) {
        // The edit holds DocLock, so it never overlaps work that takes the same lock, such as
        // DocCloseTask. The controller's page records and the page views are updated only after
        // the edit succeeded; a PDFException returns false with neither touched.
        DocLock.getInstance().lock();
        try {
            doc.insertPages(dstIndex, src, ranges);
        } catch (PDFException e) {
            return false;
        } finally {
            DocLock.getInstance().unlock();
        }
        controller.insertPages(dstIndex, ranges);
        pagesChanged();
        return true;
    }

    public boolean removePages(int[] indexes) {
        // Sorting a copy leaves the caller's array unchanged. Once sorted, checking the first and
        // last entries bounds every index.
        int[] sorted = indexes.clone();
        Arrays.sort(sorted);
        // An empty array passes the check and removes nothing, but the pages are still refreshed.
        if (sorted.length > 0 && (sorted[0] < 0 || sorted[sorted.length - 1] >= getPageCount())) {
            return false;
        }
        DocLock.getInstance().lock();
        try {
            // Removing from the highest index down keeps the lower indexes valid. For pages 1 and
            // 3 of 5, removing 3 first leaves page 1 where it was.
            for (int i = sorted.length - 1; i >= 0; i--) {
                doc.removePage(sorted[i]);
            }
        } catch (PDFException e) {
            return false;
        } finally {
            DocLock.getInstance().unlock();
        }
        controller.removePages(sorted);
        pagesChanged();
        return true;
    }

    public boolean swapPages(int first, int second) {
        if (first == second) {
            return true;
        }
        // Read as moves from one index to another, the two calls swap the pages. With first 5 and
        // second 2, low is 2 and high is 5. Moving 2 to 5 shifts pages 3 to 5 down one, which
        // leaves the old page 5 at index 4. Moving 4 to 2 then puts it where page 2 was.
        int low = Math.min(first, second), high = Math.max(first, second);
        DocLock.getInstance().lock();
        try {
            doc.movePageTo(low, high);
            doc.movePageTo(high - 1, low);
        } catch (PDFException e) {
            return false;
        } finally {
            DocLock.getInstance().unlock();
        }
        controller.swapPages(first, second);
        // The controller swaps the rectangles alone: the two pages are laid again from them.
        for (int index : new int[]{first, second}) {
            RectF rect = controller.getPageRect(index);
            // Only in crop mode does each page have a rectangle to lay again; with mode -1 the
            // loop does nothing.
            if (rect != null && controller.getLayoutMode() != -1) {
                controller.layoutPages(index, rect, new PointF());
            }
        }
        pagesChanged();
        return true;
    }

    /**
     * Sizes are kept by page index: without crop rectangles they are loaded again, and every page
     * is bound again.
     */
    private void pagesChanged() {
        if (controller.getLayoutMode() == -1) {
            controller.clearPageInfos();
        }
        // openPages builds one view per current page, so this picks up a changed page count before
        // all renders are invalidated.
        container.openPages();
        controller.invalidateAll();
    }

    // ---- crop and reflow

    /**
     * -1 shows whole pages again; any other mode crops every page to the bounds of its content.
     */
    public void setCropMode(int mode) {
        // The controller is reset and its sizes dropped before the mode changes, so no page keeps
        // a size from the previous mode. Any crop puts the controller in layout mode 2, and the
        // given mode is passed to refreshPage.
        controller.reset();
        controller.clearPageInfos();
        if (mode == -1) {
            controller.setLayoutMode(-1);
            container.rebindAll();
            controller.invalidateAll();
        } else {
            controller.setLayoutMode(2);
            container.rebindAll();
            controller.refreshPage(mode);
        }
    }

    /**
     * Lays the page's rectangle (PDF space, top above bottom) in the controller and binds the
     * page again; -1 crops every page to the one rectangle.
     */
    public void setCropRect(int pageIndex, RectF rect) {
        // Setting a rectangle turns cropping on when it was off.
        if (controller.getLayoutMode() == -1) {
            controller.setLayoutMode(2);
        }
        controller.layoutPages(pageIndex, rect, new PointF());
        if (pageIndex == -1) {
            container.rebindAll();
        } else {
            container.rebind(pageIndex);
        }
    }

    public int getReflowMode() {
        return viewState.parseFlags;
    }

    public void setReflowMode(int flags) {
        // The flags are always stored, but page sizes are dropped and pages rebound only in layout
        // mode 2.
        viewState.parseFlags = flags;
        if (viewState.layoutMode == 2) {
            controller.clearPageInfos();
            container.rebindAll();
        }
    }

    // ---- view state

    AnnotStyle getViewStatus() {
        return viewState;
    }

    PageLayoutView getPageContainer() {
        return container;
    }

    public int getPageLayoutMode() {
        return viewState.layoutMode;
    }

    /**
     * 1 single pages, 2 reflow, 3 and 4 two pages a row.
     */
    public void setPageLayoutMode(int mode) {
        viewState.layoutMode = mode;
        // pageStep 2 makes PageLayoutView place two pages in each row and fit each to half the
        // width less the gap. For example, mode 4 gives step 2 and mode 2 gives step 1.
        viewState.pageStep = mode == 3 || mode == 4 ? 2 : 1;
        controller.clearPageInfos();
        container.rebindAll();
        controller.invalidateAll();
    }

    public boolean isContinuous() {
        return viewState.continuous;
    }

    public void setContinuous(boolean continuous) {
        viewState.continuous = continuous;
        // Only the controller and the fit are updated; the pages are not rebound.
        controller.setContinuous(continuous);
        container.fitChanged();
    }

    /**
     * 1 fits the width, 2 the height, any other the whole page.
     */
    public void setZoomMode(int mode) {
        viewState.zoomMode = mode;
        container.fitChanged();
    }

    public void setZoom(float zoom) {
        // PageLayoutView clamps the zoom between getMinZoomLimit, which is 1, and its maximum of
        // 8. It scales the scroll offset by the same ratio.
        container.setZoom(zoom);
    }

    public int getViewRotation() {
        return viewState.rotation;
    }

    /**
     * Turns the view by quarter turns; landscape turns swap the pages' sides.
     */
    public void rotateView(int rotation) {
        // Normalises to 0 to 3, even for negative input: -1 gives ((-1 % 4) + 4) % 4 = 3, and 6
        // gives 2. Sizes are dropped because odd rotations swap width and height in the layout.
        viewState.rotation = ((rotation % 4) + 4) % 4;
        controller.clearPageInfos();
        container.rebindAll();
        controller.layoutAllPages();
    }

    public boolean isAutoScrolling() {
        return autoScrolling;
    }

    /**
     * While on, only previews are rendered; when it goes off, the tasks that waited start and the
     * tiles are laid again.
     */
    public void setAutoScrolling(boolean autoScrolling) {
        // Turning it on only sets the flag. Turning it off cancels the controller's render tasks
        // and lays the pages again with the SCROLL reason.
        this.autoScrolling = autoScrolling;
        if (!autoScrolling) {
            controller.cancelRenderTasks();
            container.layoutPages(PageLayoutView.SCROLL);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // The container keeps the offset in the view state and clamps it to the content size when
        // it lays the pages. The FrameLayout's own scroll is left unchanged.
        container.scrollTo(x, y);
    }

    @Override
    public void scrollBy(int x, int y) {
        container.scrollBy(x, y);
    }

    public float getPageScale(int pageIndex) {
        AbstractPageView pageView = container.getPageView(pageIndex);
        // An index with no page view reports a scale of 1.
        return pageView != null ? pageView.getScaleFactor() : 1f;
    }

    public float getPageMatchScale(int pageIndex, float width, float height) {
        return container.fitScale(width, height);
    }

    public int getDisplayViewWidth() {
        // Before layout the width is 0, so the method falls back to the screen width in pixels.
        return getWidth() > 0 ? getWidth() : getRawScreenWidth();
    }

    public int getDisplayViewHeight() {
        return getHeight() > 0 ? getHeight() : getRawScreenHeight();
    }

    public int getRawScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getRawScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    Point getScreenSize() {
        // Returns the size captured by the first view constructed, not the current metrics.
        return AndroidCompat.displaySize;
    }

    public float getMinZoomLimit() {
        return 1f;
    }

    /**
     * Drops the cached bitmaps.
     */
    void doForOOM() {
        // Only the controller's bitmaps are dropped. Unlike recoverForOOM, the page views are not
        // asked to redraw.
        controller.recycleAllBitmaps();
    }

    /**
     * Drops the cached bitmaps and draws the pages anew.
     */
    void recoverForOOM() {
        controller.recycleAllBitmaps();
        container.redrawAll();
    }

    // ---- coordinates

    public boolean convertPdfPtToPageViewPt(PointF point, int pageIndex) {
        // The page view passed to the controller is null when the index has none; the boolean
        // result comes from the controller.
        return controller.convertPagePointToView(container.getPageView(pageIndex), pageIndex, point);
    }

    public boolean convertPageViewPtToPdfPt(PointF point, int pageIndex) {
        return controller.convertViewPointToPage(container.getPageView(pageIndex), pageIndex, point);
    }

    public boolean convertPdfRectToPageViewRect(RectF rect, int pageIndex) {
        return controller.convertPageRectToView(container.getPageView(pageIndex), pageIndex, rect);
    }

    public boolean convertPageViewRectToPdfRect(RectF rect, int pageIndex) {
        return controller.convertViewRectToPage(container.getPageView(pageIndex), pageIndex, rect);
    }

    public boolean convertPageViewPtToDisplayViewPt(PointF point, int pageIndex) {
        AbstractPageView pageView = container.getPageView(pageIndex);
        // Returns false when the index has no page view; otherwise it returns the page view's own
        // result. The three display conversions below follow the same rule.
        return pageView != null && pageView.toViewPoint(point);
    }

    public boolean convertDisplayViewPtToPageViewPt(PointF point, int pageIndex) {
        AbstractPageView pageView = container.getPageView(pageIndex);
        return pageView != null && pageView.toPagePoint(point);
    }

    public boolean convertPageViewRectToDisplayViewRect(RectF rect, int pageIndex) {
        AbstractPageView pageView = container.getPageView(pageIndex);
        return pageView != null && pageView.toViewRect(rect);
    }

    public boolean convertDisplayViewRectToPageViewRect(RectF rect, int pageIndex) {
        AbstractPageView pageView = container.getPageView(pageIndex);
        return pageView != null && pageView.toPageRect(rect);
    }

    // ---- extensions

    /**
     * Shows the view as a page after the document's pages.
     */
    public void addPageView(View view) {
        // The view is appended after the document's pages and becomes a child of the container.
        // Its page index is the page count plus its position among the added views.
        container.addPageView(view);
    }

    public UIExtensionsManager getUIExtensionsManager() {
        return uiExtensionsManager;
    }

    public void setUIExtensionsManager(UIExtensionsManager manager) {
        uiExtensionsManager = manager;
        container.invalidate();
    }

    public void registerDrawEventListener(DrawEventListener listener) {
        // Listeners are kept in registration order and not de-duplicated, so one registered twice
        // draws twice.
        drawListeners.add(listener);
    }

    void onDrawForControls(int pageIndex, Canvas canvas) {
        // Each listener gets the same canvas in turn, so state one listener leaves on the canvas
        // reaches the next.
        for (DrawEventListener listener : drawListeners) {
            listener.onDraw(pageIndex, canvas);
        }
    }
}
