/*
 * The ViewGroup inside PDFViewCtrl that lays the page views in one column, or two a row when
 * pageStep is 2, with the page gap between them. Its scroll offset is kept in viewState.scrollX
 * and scrollY and taken off the pages' positions, so page bounds are in this view's own
 * coordinates. It binds each page view to its page (bindPage, resolvePageSize, setPageSize), lays
 * it (layoutPage, setBounds) and draws it. onEnd follows a change of its size or of the fit mode,
 * onAttach a change of size or zoom, onDetach a scroll, onBegin a redraw, resetState a close.
 */
package com.zaltero.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

class PageLayoutView extends android.view.ViewGroup {
    static final int LAYOUT = 0;
    static final int ZOOM = 1;
    static final int SCROLL = 2;
    private static final int PAGE_GAP = 10;
    private static final float MAX_ZOOM = 8f;

    protected AnnotStyle viewState;
    private final PDFViewCtrl viewCtrl;
    private final PageRenderController controller;
    private final ArrayList<PageRenderView> pages = new ArrayList<>();
    private final ArrayList<ViewPageRenderer> viewPages = new ArrayList<>();
    private float zoom = 1f;
    private int anchorPage = -1;
    private boolean binding;
    private final PointF lastTouch = new PointF();

    PageLayoutView(Context context, PDFViewCtrl viewCtrl, PageRenderController controller) {
        super(context);
        this.viewCtrl = viewCtrl;
        this.controller = controller;
        this.viewState = viewCtrl.getViewStatus();
        setWillNotDraw(false);
        setBackgroundColor(Color.LTGRAY);
    }

    int getPageGap() {
        return PAGE_GAP;
    }

    float getMinZoom() {
        return viewCtrl.getMinZoomLimit();
    }

    float getMaxZoom() {
        return MAX_ZOOM;
    }

    AbstractPageView getPageView(int index) {
        if (index >= 0 && index < pages.size()) {
            return pages.get(index);
        }
        index -= pages.size();
        return index >= 0 && index < viewPages.size() ? viewPages.get(index) : null;
    }

    private int count() {
        return pages.size() + viewPages.size();
    }

    // ---- binding

    /**
     * One page view a document page, each bound to its page.
     */
    void openPages() {
        for (PageRenderView page : pages) {
            page.resetState();
        }
        pages.clear();
        for (int i = 0; i < viewCtrl.getPageCount(); i++) {
            pages.add(new PageRenderView(viewCtrl, controller, this));
        }
        rebindAll();
    }

    void closePages() {
        for (PageRenderView page : pages) {
            page.resetState();
        }
        pages.clear();
        for (ViewPageRenderer page : viewPages) {
            page.resetState();
            removeView(page.view);
        }
        viewPages.clear();
        zoom = 1f;
        invalidate();
    }

    void rebindAll() {
        binding = true;
        for (int i = 0; i < pages.size(); i++) {
            rebind(i);
        }
        binding = false;
        layoutPages(LAYOUT);
    }

    /**
     * Drops what the page view holds and binds it again: the size comes now from the
     * controller's cache, or later through setPageSize.
     */
    void rebind(int index) {
        if (index >= pages.size()) {
            return;
        }
        PageRenderView page = pages.get(index);
        page.resetState();
        page.bindPage(index, new PointF());
        PointF fitSize = controller.resolvePageSize(index, page);
        if (fitSize != null) {
            PointF pageSize = controller.getCachedPageSize(index);
            page.setPageSize(index, pageSize != null ? pageSize : fitSize, fitSize);
        }
    }

    void addPageView(View view) {
        ViewPageRenderer page = new ViewPageRenderer(viewCtrl, controller, this, view);
        viewPages.add(page);
        addView(view);
        page.setPageSize(count() - 1, new PointF(), new PointF(page.viewWidth, page.viewHeight));
        layoutPages(LAYOUT);
    }

    void savePageAnchor(int pageIndex) {
        anchorPage = pageIndex;
    }

    void onPageResized(AbstractPageView page) {
        page.scaleFactor = zoom;
        if (!binding) {
            layoutPages(LAYOUT);
        }
    }

    // ---- fit, zoom and redraw

    /**
     * The fit scale of a width x height page in the zoom mode: 1 fits the width, 2 the height,
     * any other the whole page; two pages a row fit their width to half the view less a gap, as
     * the controller's getZoomForPage does.
     */
    float fitScale(float width, float height) {
        float columnWidth = getWidth() * columnFactor();
        if (viewState.zoomMode == 1) {
            return columnWidth / width;
        } else if (viewState.zoomMode == 2) {
            return getHeight() / height;
        }
        return Math.min(columnWidth / width, getHeight() / height);
    }

    private float columnFactor() {
        return viewState.pageStep == 2 && getWidth() > 0 ? (getWidth() - PAGE_GAP) / 2f / getWidth() : 1f;
    }

    /**
     * A page view fits the whole view; two pages a row take the column's fit in its place.
     */
    private float columnScale(AbstractPageView page) {
        return viewState.pageStep == 2 ? fitScale(page.displaySize.x, page.displaySize.y) / page.getZoomScale() : 1f;
    }

    void fitChanged() {
        for (PageRenderView page : pages) {
            page.onEnd();
        }
        if (!pages.isEmpty()) {
            zoom = pages.get(0).getScaleFactor();
        }
        layoutPages(LAYOUT);
    }

    void setZoom(float newZoom) {
        newZoom = Math.max(getMinZoom(), Math.min(getMaxZoom(), newZoom));
        float ratio = newZoom / zoom;
        zoom = newZoom;
        for (PageRenderView page : pages) {
            page.scaleFactor = newZoom;
        }
        viewState.scrollX = (int) (viewState.scrollX * ratio);
        viewState.scrollY = (int) (viewState.scrollY * ratio);
        layoutPages(ZOOM);
    }

    void redrawAll() {
        for (PageRenderView page : pages) {
            page.onBegin();
        }
        invalidate();
    }

    // ---- layout

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitChanged();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (ViewPageRenderer page : viewPages) {
            Rect bounds = page.pageBounds;
            page.setRect(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    /**
     * Sizes every page, places the rows, keeps the anchored page where it was on screen, and
     * lays each page at its place less the scroll offset.
     */
    void layoutPages(int reason) {
        int width = getWidth();
        int height = getHeight();
        int n = count();
        if (width == 0 || height == 0) {
            return;
        }
        int step = Math.max(1, viewState.pageStep);
        int[] w = new int[n], h = new int[n], x = new int[n], y = new int[n];
        for (int i = 0; i < n; i++) {
            AbstractPageView page = getPageView(i);
            if (page instanceof ViewPageRenderer) {
                w[i] = page.getScaledSize().x;
                h[i] = page.getScaledSize().y;
            } else if (page.isBlank()) {
                PointF size = viewCtrl.getPageSize(i);
                if (size == null) {
                    size = new PointF(AnnotStyle.defaultPageWidth, AnnotStyle.defaultPageHeight);
                }
                if (viewState.rotation % 2 == 1) {
                    size.set(size.y, size.x);
                }
                float scale = fitScale(size.x, size.y) * zoom;
                w[i] = (int) (size.x * scale);
                h[i] = (int) (size.y * scale);
            } else {
                float scale = page.getScaleFactor() * columnScale(page);
                w[i] = (int) (page.getScaledSize().x * scale);
                h[i] = (int) (page.getScaledSize().y * scale);
            }
        }
        int top = 0;
        int contentWidth = width;
        for (int row = 0; row < n; row += step) {
            int end = Math.min(n, row + step);
            int rowWidth = -PAGE_GAP, rowHeight = 0;
            for (int i = row; i < end; i++) {
                rowWidth += w[i] + PAGE_GAP;
                rowHeight = Math.max(rowHeight, h[i]);
            }
            int left = Math.max(0, (width - rowWidth) / 2);
            for (int i = row; i < end; i++) {
                x[i] = left;
                y[i] = top + (rowHeight - h[i]) / 2;
                left += w[i] + PAGE_GAP;
            }
            contentWidth = Math.max(contentWidth, rowWidth);
            top += rowHeight + PAGE_GAP;
        }
        int contentHeight = Math.max(0, top - PAGE_GAP);
        if (anchorPage >= 0 && anchorPage < n) {
            Rect old = getPageView(anchorPage).pageBounds;
            if (old.bottom > 0 && old.top < height && !old.isEmpty()) {
                viewState.scrollY = y[anchorPage] - old.top;
            }
        }
        anchorPage = -1;
        viewState.scrollX = Math.max(0, Math.min(viewState.scrollX, contentWidth - width));
        viewState.scrollY = Math.max(0, Math.min(viewState.scrollY, contentHeight - height));
        for (int i = 0; i < n; i++) {
            AbstractPageView page = getPageView(i);
            int left = x[i] - viewState.scrollX;
            int pageTop = y[i] - viewState.scrollY;
            if (page instanceof ViewPageRenderer) {
                page.layoutPage(w[i], h[i]);
                page.setRect(left, pageTop, left + w[i], pageTop + h[i]);
            } else if (page.isBlank()) {
                page.pageBounds.set(left, pageTop, left + w[i], pageTop + h[i]);
            } else if (reason == SCROLL) {
                page.pageBounds.offsetTo(left, pageTop);
                page.onDetach();
            } else {
                page.layoutPage(w[i], h[i]);
                page.pageBounds.offsetTo(left, pageTop);
                page.onAttach();
            }
        }
        invalidate();
    }

    // ---- scroll

    @Override
    public void scrollTo(int x, int y) {
        viewState.scrollX = x;
        viewState.scrollY = y;
        layoutPages(SCROLL);
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollTo(viewState.scrollX + x, viewState.scrollY + y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollBy((int) (lastTouch.x - event.getX()), (int) (lastTouch.y - event.getY()));
                lastTouch.set(event.getX(), event.getY());
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    // ---- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect visible = new Rect(0, 0, getWidth(), getHeight());
        for (PageRenderView page : pages) {
            if (Rect.intersects(page.pageBounds, visible)) {
                page.draw(canvas);
            }
        }
    }
}
