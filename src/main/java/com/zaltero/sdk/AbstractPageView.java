/*
 * Base for one page inside a host PageLayoutView. It keeps the page's rectangle in view
 * coordinates (pageBounds) along with drag and zoom state. Points and rectangles move between view
 * and page coordinates by offsetting with the page's top-left corner. Subclasses supply the
 * scaled size, center, scale, layout and content drawing. draw clips the canvas to the page and
 * translates it, so drawing happens in page coordinates. Rendered bitmaps and pending render tasks
 * live in maps keyed by RectHolder, and clearing a map hands each entry back to the
 * PageRenderController.
 */
package com.zaltero.sdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

abstract class AbstractPageView implements Transformable {
    /**
     * These statics are shared by every page view; the scratch rects are overwritten by whichever
     * method fills them next, so a value read from one must be used before another call reuses it.
     */
    static RectHolder tileKey = new RectHolder(new Rect());
    static Rect clipBoundsRect = new Rect();
    static Rect tempRect = new Rect();
    static Rect tempRect2 = new Rect();
    static RectF tempRectF = new RectF();
    static RectF tempRectF2 = new RectF();
    static RectF tempRectF3 = new RectF();
    static RectF tempRectF4 = new RectF();
    static RectF tempRectF5 = new RectF();
    static RectF tempRectF6 = new RectF();
    static RectF tempRectF7 = new RectF();
    protected boolean blank;
    protected boolean laidOut;
    protected boolean scrolling;
    protected Rect pageBounds;
    protected int pageIndex;
    protected PointF pageSize;
    protected PageRenderController docManager;
    protected int viewType;
    protected float zoomScale;
    protected float scaleFactor;
    protected Point renderSize;
    protected PointF displaySize;
    protected ObjectMap<RectHolder, TileBitmap> bitmapCache;
    protected ObjectMap<RectHolder, TileBitmap> tileCache;
    protected ObjectMap<RectHolder, RenderTask> pageTasks;
    protected ObjectMap<RectHolder, RenderTask> tileTasks;
    protected PageLayoutView hostView;
    protected Point scaledSize;
    protected int pendingState = -1;
    protected PDFViewCtrl viewCtrl;
    protected Paint fillPaint;
    protected boolean dirty = false;

    protected AbstractPageView(PDFViewCtrl view, PageRenderController host, PageLayoutView pdfView) {
        viewCtrl = view;
        docManager = host;
        hostView = pdfView;

        pageBounds = new Rect();
        blank = true;
        laidOut = false;
        scrolling = false;
        pageIndex = -1;
        pageSize = new PointF();
        displaySize = new PointF();
        scaledSize = new Point();
        zoomScale = 1.f;
        scaleFactor = 1.f;
        renderSize = new Point();

        bitmapCache = new ObjectMap<RectHolder, TileBitmap>(8);
        tileCache = new ObjectMap<RectHolder, TileBitmap>(8);
        pageTasks = new ObjectMap<RectHolder, RenderTask>(8);
        tileTasks = new ObjectMap<RectHolder, RenderTask>(8);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(false);
        fillPaint.setFilterBitmap(false);
    }

    /**
     * Binds the view to a page: page size and display size both start at the given size, zoom
     * scale and scaled size are recomputed by the subclass, and scaleFactor restarts at 1.
     */
    protected void bindPage(int pageIndex, PointF pageSize) {
        blank = true;
        scrolling = false;
        laidOut = false;
        this.pageIndex = pageIndex;
        this.pageSize.set(pageSize);
        displaySize.set(pageSize);
        zoomScale = computeScale();
        scaledSize = computeScaledSize();
        scaleFactor = 1.f;
    }

    protected int getPageBottom() {
        return pageBounds.bottom;
    }

    protected float getScaleFactor() {
        return scaleFactor;
    }

    protected PointF getPageSize() {
        return pageSize;
    }

    public int getPageHeight() {
        return pageBounds.height();
    }

    protected int getPageLeft() {
        return pageBounds.left;
    }

    protected float getZoomScale() {
        return zoomScale;
    }

    protected Point getScaledSize() {
        return scaledSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    protected int getPageRight() {
        return pageBounds.right;
    }

    protected int getPageTop() {
        return pageBounds.top;
    }

    protected int getViewType() {
        return viewType;
    }

    public int getPageWidth() {
        return pageBounds.width();
    }

    protected boolean isScrolling() {
        return scrolling;
    }

    protected boolean isBlank() {
        return blank;
    }

    protected boolean isIdle() {
        return blank;
    }

    protected void resetState() {
        blank = true;
        laidOut = false;
        scrolling = false;
        pageIndex = -1;
    }

    /**
     * Each bitmap goes back to the controller before the map is emptied; clearing first would lose
     * the references the release calls need.
     */
    protected void clearBitmapCache() {
        for (TileBitmap tb : bitmapCache.values()) {
            docManager.cacheRecycledBitmap(tb.bitmap);
        }
        bitmapCache.clear();
    }

    /**
     * Same order as clearBitmapCache, handing each pending task to the controller before dropping
     * the map.
     */
    protected void clearPageTasks() {
        for (RenderTask task : pageTasks.values()) {
            docManager.removeTask(task);
        }
        pageTasks.clear();
    }

    /**
     * View and page coordinates differ only by the page's top-left, so these conversions never
     * fail and always return true; e.g. with left 100 and top 50, page point (10, 20) is view
     * point (110, 70).
     */
    public boolean toViewRect(RectF rect) {
        rect.offset(getPageLeft(), getPageTop());
        return true;
    }

    /**
     * Yields the visible part of the page in page coordinates. Example: host 1000x800 and page
     * (100, -200, 900, 1000) intersect to (100, 0, 900, 800), which shifts to (0, 200, 800, 1000).
     * A page wholly off the host view gives (0, 0, 0, 0).
     */
    protected void clipToPage(RectF target) {
        target.set(0, 0, hostView.getWidth(), hostView.getHeight());
        if (!target.intersect(pageBounds.left, pageBounds.top, pageBounds.right, pageBounds.bottom)) {
            target.set(0, 0, 0, 0);
            return;
        }
        target.offset(-pageBounds.left, -pageBounds.top);
    }

    /**
     * save and restore scope the clip and translation to this page, so the next page draws in view
     * coordinates again. While blank is true only the background fill is drawn; drawContent is
     * used otherwise.
     */
    protected void draw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(pageBounds);
        canvas.translate(pageBounds.left, pageBounds.top);
        if (isBlank()) {
            drawBackground(canvas);
        } else {
            drawContent(canvas);
        }
        canvas.restore();
    }

    protected abstract Point computeScaledSize();

    protected abstract void drawContent(Canvas canvas);

    protected abstract void onAttach();

    protected abstract void onDetach();

    /**
     * Only records the mode in pendingState, which starts at -1; nothing here applies it.
     */
    protected void setMode(int mode) {
        pendingState = mode;
    }

    protected void onBegin() {

    }

    protected void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    protected void onEnd() {

    }


    public boolean toPagePoint(PointF point) {
        point.x -= getPageLeft();
        point.y -= getPageTop();
        return true;
    }

    public boolean toViewPoint(PointF point) {
        point.x += getPageLeft();
        point.y += getPageTop();
        return true;
    }

    public boolean toPageRect(RectF rect) {
        rect.offset(-getPageLeft(), -getPageTop());
        return true;
    }

    protected abstract Point computeCenter();

    protected abstract float computeScale();

    /**
     * Takes a rect in page coordinates. It is copied before being shifted into view coordinates,
     * so the caller's Rect is left unchanged. Null invalidates the whole host view.
     */
    public void invalidateRect(Rect rect) {
        if (rect == null) {
            hostView.invalidate();
            return;
        }

        rect = new Rect(rect);
        rect.offset(pageBounds.left, pageBounds.top);
        hostView.invalidate(rect);
    }

    /**
     * The listener is not used; this behaves exactly like invalidateRect.
     */
    public void invalidateRectWithListener(Rect rect, Renderer2.LayoutListener listener) {
        invalidateRect(rect);
    }

    protected abstract void setPageSize(int pageIndex, PointF pageSize, PointF displaySize);

    protected abstract void setBounds(int left, int top, int right, int bottom, boolean isZooming, boolean isRotating, Renderer2.LayoutListener listener);

    /**
     * A plain layout change: not zooming, not rotating, no listener.
     */
    protected void setRect(int left, int top, int right, int bottom) {
        setBounds(left, top, right, bottom, false, false, null);
    }

    protected abstract void layoutPage(int left, int top);

    /**
     * Fills only the part of the page that is both on the host view and inside the canvas's
     * current clip. Because draw has already translated the canvas to page coordinates, the
     * view-space intersection is shifted by the page's top-left before it is compared with the
     * clip bounds. Nothing is drawn when either intersection is empty.
     */
    void drawBackground(Canvas canvas) {
        RectF clipBounds = tempRectF;
        clipBounds.set(0, 0, hostView.getWidth(), hostView.getHeight());
        if (!clipBounds.intersect(pageBounds.left, pageBounds.top, pageBounds.right, pageBounds.bottom)) {
            return;
        }

        clipBounds.offset(-pageBounds.left, -pageBounds.top);
        canvas.getClipBounds(clipBoundsRect);
        if (!clipBounds.intersect(clipBoundsRect.left, clipBoundsRect.top, clipBoundsRect.right, clipBoundsRect.bottom)) {
            return;
        }

        // Uses the view status page color when usePageColor is set, and a fixed opaque color
        // otherwise.
        if (!viewCtrl.getViewStatus().usePageColor) {
            fillPaint.setColor(Color.argb(255, 233, 240, 238));
        } else {
            fillPaint.setColor(viewCtrl.getViewStatus().pageColor);
        }

        fillPaint.setStyle(Paint.Style.FILL);
        // tempRectF is the same object as clipBounds, so the area filled is the twice-intersected
        // rect.
        canvas.drawRect(tempRectF, fillPaint);
    }
}
