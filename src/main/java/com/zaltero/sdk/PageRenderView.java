/*
 * Renders one page as a grid of 512-pixel tiles over a whole-page preview bitmap, and fits the
 * page's scale to the host view. setBounds works out which tiles the visible part of the page
 * covers and swaps the current and previous tile and task maps. loadTiles then reuses finished
 * tiles or pending tasks from the previous maps and enqueues RenderTasks for the rest; leftovers
 * are recycled or passed to removeTask. Render callbacks store a bitmap in bitmapCache when its
 * render size matches renderSize, or in fallbackTiles when it matches cacheSize. drawTiles
 * paints from bitmapCache, then fallbackTiles, then the preview, then a background fill, using the
 * ratio of render width (renderSize) to on-screen width (pageBounds).
 */
package com.zaltero.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

class PageRenderView extends AbstractPageView {
    /**
     * Render size the tiles in fallbackTiles were cut at. It is set by onAttach and markTilesStale,
     * drawFromTileCache uses it to rescale those tiles, and render callbacks use it to accept
     * tiles of that size into fallbackTiles.
     */
    private Point cacheSize = new Point();
    /**
     * Whole-page bitmap drawn where no tile is available. Requests replace it, and teardown hands
     * it to cacheTileBitmap rather than recycling it directly.
     */
    private Bitmap previewBitmap;
    /**
     * The preview render still pending, if any. While it is set and no preview exists,
     * requestPreview(false) starts no second render. The callback nulls it only when the finished
     * task is this one.
     */
    private Task previewTask;
    /**
     * Fallback tiles from an earlier render size. They are drawn scaled while tiles for the
     * current renderSize are missing, and every holder of them recycles their bitmaps in
     * clearTileCache.
     */
    private ObjectMap<RectHolder, TileBitmap> fallbackTiles = new ObjectMap<>(8);

    protected PageRenderView(PDFViewCtrl hostView, PageRenderController pageRenderController, PageLayoutView pageLayout) {
        super(hostView, pageRenderController, pageLayout);
        this.viewType = 1;
    }

    @Override
    protected Point computeCenter() {
        // Always (0,0), returned as a new Point on each call.
        return new Point();
    }

    /**
     * Fits displaySize into the host view. Zoom mode 1 fits the width, mode 2 fits the height, and
     * any other value takes the smaller ratio so the whole page shows. Example: host 1080x1920
     * with page 600x800 gives min(1.8, 2.4) = 1.8 in the default case, 1.8 for mode 1 and 2.4
     * for mode 2.
     */
    private float computeFitScale() {
        int zoomMode = this.viewCtrl.getViewStatus().zoomMode;
        float pageWidth = this.displaySize.x;
        float pageHeight = this.displaySize.y;
        if (zoomMode == 1) {
            return this.hostView.getWidth() / pageWidth;
        }
        if (zoomMode == 2) {
            return this.hostView.getHeight() / pageHeight;
        }
        return Math.min(this.hostView.getWidth() / pageWidth, this.hostView.getHeight() / pageHeight);
    }

    /**
     * Same zoom mode rule, but measured against the widest page's width and the tallest page's
     * height, so every page of the document gets one shared scale instead of its own fit.
     */
    private float computeUniformFitScale() {
        PointF widestPageSize = this.docManager.getWidestPage();
        PointF tallestPageSize = this.docManager.getTallestPage();
        float scale;
        float widestPageWidth = widestPageSize.x;
        float pageHeight = tallestPageSize.y;
        int zoomMode = this.viewCtrl.getViewStatus().zoomMode;
        if (zoomMode == 1) {
            scale = this.hostView.getWidth() / widestPageWidth;
        } else if (zoomMode == 2) {
            scale = this.hostView.getHeight() / pageHeight;
        } else {
            scale = Math.min(this.hostView.getWidth() / widestPageWidth, this.hostView.getHeight() / pageHeight);
        }
        // The shared scale is applied to this page's size with truncation. If either side rounds
        // to 0 (for example 0.4 times 2 gives 0), the per-page fit is used instead, so the page
        // never collapses.
        Point pageSize = new Point((int) (this.displaySize.x * scale), (int) (this.displaySize.y * scale));
        if (pageSize.x > 0 && pageSize.y > 0) {
            return scale;
        }
        return computeFitScale();
    }

    @Override
    protected boolean isIdle() {
        // Idle when blank, or when nothing is held at all: no preview and both tile maps empty.
        if (this.blank || (this.previewBitmap == null && this.bitmapCache.size() == 0 && this.fallbackTiles.size() == 0)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onBegin() {
        // Full restart when not blank. The preview bitmap and task are handed back, all tile tasks
        // and both tile maps are dropped, and a validating preview is queued. Tiles are then laid
        // out with force set, so one invalidation covers the whole visible block once it has
        // rendered.
        if (!this.blank) {
            if (this.previewBitmap != null) {
                this.docManager.cacheTileBitmap(this.previewBitmap);
                this.previewBitmap = null;
            }
            if (this.previewTask != null) {
                this.docManager.removeTask(this.previewTask);
                this.previewTask = null;
            }
            clearPageTasks();
            clearBitmapCache();
            clearTileCache();
            requestPreview(true);
            setBounds(this.pageBounds.left, this.pageBounds.top, this.pageBounds.right, this.pageBounds.bottom, true, false, null);
        }
    }

    @Override
    protected void onEnd() {
        if (!this.blank) {
            // Recomputes zoomScale and page size for the current displaySize. scaleFactor is left
            // alone when it already equals the minimum zoom.
            float oldScale = this.zoomScale;
            this.zoomScale = computeScale();
            this.scaledSize = computeScaledSize();
            if (this.scaleFactor != this.hostView.getMinZoom()) {
                int zoomMode = this.hostView.viewState.zoomMode;
                // Any non-zero zoom mode recomputes the factor from the fit mode and skips the
                // proportional adjustment below.
                if (zoomMode != 0) {
                    this.scaleFactor = zoomForMode(zoomMode);
                    return;
                }
                // Zoom mode 0 keeps the apparent size: the factor is scaled by old over new fit
                // scale, then clamped. Example: factor 2, old scale 1.5, new scale 1 gives 3, then
                // limited to getMaxZoom().
                this.scaleFactor = Math.min(this.hostView.getMaxZoom(), Math.max(this.hostView.getMinZoom(), (this.scaleFactor * oldScale) / this.zoomScale));
            }
        }
    }

    @Override
    protected void onAttach() {
        if (!this.blank) {
            // Only acts when the render size differs from the on-screen size.
            // Whichever map holds more tiles survives as the fallback. If bitmapCache has at least
            // as many, its tiles move into fallbackTiles and cacheSize records the old render size;
            // otherwise fallbackTiles is kept and the current tiles are dropped.
            if (!(this.renderSize.x == this.pageBounds.width() && this.renderSize.y == this.pageBounds.height())) {
                if (this.bitmapCache.size() >= this.fallbackTiles.size()) {
                    clearTileCache();
                    this.cacheSize.set(this.renderSize.x, this.renderSize.y);
                    this.fallbackTiles.putAll(this.bitmapCache);
                } else {
                    clearBitmapCache();
                }
                clearPageTasks();
                // Render size becomes the on-screen size, so the ratio used by drawTiles and
                // setBounds returns to 1.
                this.renderSize.set(this.pageBounds.width(), this.pageBounds.height());
                // Only empties the map. In the first branch the same bitmaps are now referenced
                // from fallbackTiles.
                this.bitmapCache.clear();
            }
            // Re-lays the tiles at the new render size. The listener drops the fallback tiles once
            // every new tile task has reported. setBounds also calls it with false when it exits
            // early, and the listener clears in that case too.
            setBounds(this.pageBounds.left, this.pageBounds.top, this.pageBounds.right, this.pageBounds.bottom, false, false, new Renderer2.LayoutListener() {
                @Override
                public void onFinished(Renderer2 renderer2, boolean finished) {
                    PageRenderView.this.clearTileCache();
                }
            });
        }
    }

    @Override
    protected void onDetach() {
        if (!this.blank) {
            // Re-lays the visible tiles without force or listener. The preview callback also calls
            // this once a first preview arrives.
            setBounds(this.pageBounds.left, this.pageBounds.top, this.pageBounds.right, this.pageBounds.bottom, false, false, null);
        }
    }

    @Override
    protected void resetState() {
        // Same teardown as onBegin, but no new preview is requested and no layout happens.
        super.resetState();
        if (this.previewBitmap != null) {
            this.docManager.cacheTileBitmap(this.previewBitmap);
            this.previewBitmap = null;
        }
        if (this.previewTask != null) {
            this.docManager.removeTask(this.previewTask);
            this.previewTask = null;
        }
        clearPageTasks();
        clearBitmapCache();
        clearTileCache();
    }

    protected void clearTileCache() {
        // Every fallback bitmap goes back through cacheRecycledBitmap before the map is emptied.
        // cacheSize is left unchanged.
        for (TileBitmap tile : this.fallbackTiles.values()) {
            this.docManager.cacheRecycledBitmap(tile.bitmap);
        }
        this.fallbackTiles.clear();
    }

    /**
     * Sets zoomScale to the fit for the mode and returns the factor from the previous fit scale to
     * the new one. Mode 0 returns the minimum zoom and leaves zoomScale unchanged. Example: host
     * width 1080, page width 540, previous fit 1.5; mode 1 sets zoomScale to 2 and returns 2/1.5 ≈
     * 1.33.
     */
    private float applyZoomMode(int zoomMode) {
        float oldScale = computeScale();
        switch (zoomMode) {
            case 0:
                return this.hostView.getMinZoom();
            case 1:
                this.zoomScale = this.hostView.getWidth() / this.displaySize.x;
                return this.zoomScale / oldScale;
            case 2:
                this.zoomScale = this.hostView.getHeight() / this.displaySize.y;
                return this.zoomScale / oldScale;
            case 3:
                this.zoomScale = Math.min(this.hostView.getWidth() / this.displaySize.x, this.hostView.getHeight() / this.displaySize.y);
                return this.zoomScale / oldScale;
            default:
                return 1.0f;
        }
    }

    @Override
    protected Point computeScaledSize() {
        // Page size in view pixels: displaySize times zoomScale, truncated.
        return new Point((int) (this.displaySize.x * this.zoomScale), (int) (this.displaySize.y * this.zoomScale));
    }

    protected void drawTiles(Canvas canvas) {
        // The visible area is built as host view ∩ pageBounds, shifted into page-local
        // coordinates, then cut to the canvas clip.
        tempRectF.set(0.0f, 0.0f, this.hostView.getWidth(), this.hostView.getHeight());
        if (tempRectF.intersect(this.pageBounds.left, this.pageBounds.top, this.pageBounds.right, this.pageBounds.bottom)) {
            tempRectF.offset(-this.pageBounds.left, -this.pageBounds.top);
            canvas.getClipBounds(clipBoundsRect);
            if (tempRectF.intersect(clipBoundsRect.left, clipBoundsRect.top, clipBoundsRect.right, clipBoundsRect.bottom)) {
                // Converts page-local pixels to render pixels, where the 512-pixel tiles live.
                // Example: pageBounds width 1000, renderSize.x 2000 gives ratio 2, so visible x
                // 300..700 becomes 600..1400, which is tile columns 1..2.
                float ratio = (float) this.renderSize.x / this.pageBounds.width();
                scaleRect(tempRectF, ratio);
                int i;
                // i walks the rows from top to bottom, and j the columns from left to right.
                int firstCol = (int) (tempRectF.left / 512.0f);
                int lastCol = (int) (tempRectF.right / 512.0f);
                for (i = (int) (tempRectF.top / 512.0f); i <= ((int) (tempRectF.bottom / 512.0f)); i++) {
                    for (int j = firstCol; j <= lastCol; j++) {
                        // Edge tiles are clipped to renderSize. When an index lands exactly on
                        // the far edge the tile is empty and is skipped.
                        tileKey.setBounds(j * 512, i * 512, Math.min((j + 1) * 512, this.renderSize.x), Math.min((i + 1) * 512, this.renderSize.y));
                        if (!(tileKey.getWidth() == 0 || tileKey.getHeight() == 0)) {
                            tempRectF2.set(tileKey.rect);
                            tempRectF3.set(tileKey.rect);
                            // tileKey is one shared static key object. It is reset before
                            // every lookup, because drawFromTileCache and the render callbacks
                            // overwrite it too.
                            TileBitmap tile = this.bitmapCache.get(tileKey);
                            if (tile != null) {
                                // Source rectangle is the visible part of the tile in tile-local
                                // render pixels. Destination is the same part scaled back to page
                                // pixels by 1/ratio.
                                tempRectF2.intersect(tempRectF);
                                tempRectF2.offset(-tempRectF3.left, -tempRectF3.top);
                                tempRectF3.intersect(tempRectF);
                                scaleRect(tempRectF3, 1.0f / ratio);
                                tempRectF2.round(tempRect);
                                tempRectF3.round(tempRect2);
                                canvas.drawBitmap(tile.bitmap, tempRect, tempRect2, fillPaint);
                            } else if (!drawFromTileCache(canvas, this.renderSize, tempRectF3, ratio)) {
                                if (this.previewBitmap == null || this.previewBitmap.isRecycled()) {
                                    // With no usable preview, the visible part of the tile is
                                    // filled with the view's background color.
                                    fillPaint.setColor(this.viewCtrl.getViewStatus().backgroundColor);
                                    tempRectF3.intersect(tempRectF);
                                    scaleRect(tempRectF3, 1.0f / ratio);
                                    tempRectF3.round(tempRect2);
                                    canvas.drawRect(tempRect2, fillPaint);
                                } else {
                                    tempRectF3.intersect(tempRectF);
                                    // Maps render coordinates into the preview bitmap. Example:
                                    // preview 200 wide and render size 2000 wide gives 0.1, so
                                    // render x 600 reads preview x 60.
                                    float previewRatioX = (float) this.previewBitmap.getWidth() / this.renderSize.x;
                                    float previewRatioY = (float) this.previewBitmap.getHeight() / this.renderSize.y;
                                    tempRectF2.set(tempRectF3.left * previewRatioX, tempRectF3.top * previewRatioY, tempRectF3.right * previewRatioX, tempRectF3.bottom * previewRatioY);
                                    scaleRect(tempRectF3, 1.0f / ratio);
                                    tempRectF2.round(tempRect);
                                    tempRectF3.round(tempRect2);
                                    canvas.drawBitmap(this.previewBitmap, tempRect, tempRect2, fillPaint);
                                }
                            }
                        }
                    }
                }
                if (this.viewCtrl.isCDRM() && !this.docManager.isContinuous() && this.docManager.getTaskQueue() != null) {
                    this.docManager.getTaskQueue().onPageDrawn(getPageIndex());
                }
                // After the page content, the UI extensions manager and then the controls draw on
                // the same canvas for this page.
                if (this.viewCtrl.getUIExtensionsManager() != null) {
                    this.viewCtrl.getUIExtensionsManager().onDraw(getPageIndex(), canvas);
                }
                this.viewCtrl.onDrawForControls(getPageIndex(), canvas);
            }
        }
    }

    /**
     * Makes sure every tile in rows firstRow..lastRow and columns firstCol..lastCol has a bitmap
     * or a task. Bitmaps left in tileCache (the previous maps after the swap in setBounds) move
     * into bitmapCache. Pending non-stale tasks move from tileTasks into pageTasks. Anything else
     * gets a new RenderTask. Rows go bottom-up and columns left-to-right, so the last tile handled
     * is (firstRow, lastCol).
     */
    private void loadTiles(final int firstRow, final int lastRow, final int firstCol, final int lastCol, final boolean invalidate, boolean highPriority, final Renderer2.LayoutListener listener) {
        CountedTask invalidationHandler = null;
        final Rect invalidRect;
        if (invalidate) {
            // The invalidation covers the whole requested block in render pixels, clipped to
            // renderSize.
            invalidRect = new Rect(firstCol * 512, firstRow * 512, Math.min((lastCol + 1) * 512, this.renderSize.x), Math.min((lastRow + 1) * 512, this.renderSize.y));
            // One counted callback shared by all tasks of this call. It invalidates once, when the
            // last task reports, unless auto-scrolling is on or the task belongs to another page.
            invalidationHandler = new CountedTask() {
                @Override
                public void result(Task task) {
                    RenderTask renderTask = (RenderTask) task;
                    if (!PageRenderView.this.viewCtrl.isAutoScrolling() && (renderTask == null || renderTask.pageIndex == PageRenderView.this.pageIndex)) {
                        PageRenderView.this.invalidateRect(invalidRect);
                    }
                }
            };
        }
        CountedTask layoutListenerHandler = null;
        if (listener != null) {
            // Counted the same way. The caller's listener hears onFinished(null, true) once, after
            // the last attached task reports.
            layoutListenerHandler = new CountedTask() {
                @Override
                public void result(Task task) {
                    listener.onFinished(null, true);
                }
            };
        }
        for (int y = lastRow; y >= firstRow; y--) {
            for (int x = firstCol; x <= lastCol; x++) {
                Rect bounds = new Rect(x * 512, y * 512, Math.min((x + 1) * 512, this.renderSize.x), Math.min((y + 1) * 512, this.renderSize.y));
                if (!(bounds.width() == 0 || bounds.height() == 0)) {
                    tileKey.setRect(bounds);
                    TileBitmap tile = this.tileCache.get(tileKey);
                    if (tile != null) {
                        // Even a stale tile is moved over, so it stays drawable until its
                        // replacement arrives.
                        this.bitmapCache.put(new RectHolder(bounds), tile);
                        this.tileCache.remove(tileKey);
                        // only stale tiles are rendered again
                        if (!tile.stale) {
                            continue;
                        }
                    }
                    RenderTask task = this.tileTasks.get(tileKey);
                    // A stale pending task is not reused. The new task below takes over its
                    // callbacks through deliverCallbacks.
                    if (task != null && !task.isStale()) {
                        this.pageTasks.put(new RectHolder(bounds), task);
                        this.tileTasks.remove(tileKey);
                        if (invalidationHandler != null) {
                            task.attachCallback(invalidationHandler);
                            invalidationHandler.increment();
                        }
                        if (layoutListenerHandler != null) {
                            task.attachCallback(layoutListenerHandler);
                            layoutListenerHandler.increment();
                        }
                    } else {
                        // Renders this tile at a copy of the current render size. The callback
                        // compares that size with renderSize and cacheSize to decide where the
                        // bitmap goes.
                        RenderTask task2 = new RenderTask(this.docManager, this.docManager.getDoc(), this.pageIndex, this.viewCtrl.getViewStatus().pageStep, this.viewCtrl.getViewStatus().continuous, 0, 0, bounds, new Point(this.renderSize), 4, this.viewCtrl.getViewStatus().colorMode, this.viewCtrl.getViewStatus().renderFlags, new Task.CallBack() {
                            @Override
                            public void result(Task task) {
                                RenderTask renderTask = (RenderTask) task;
                                // Error code 10 goes to recoverForOOM and returns at once. Counted
                                // callbacks and the bitmap are not handled in that case.
                                if (renderTask.errorCode() == 10) {
                                    PageRenderView.this.viewCtrl.recoverForOOM();
                                    return;
                                }
                                // Each attached counter is decremented, and it fires when this
                                // task is the last one it was waiting for.
                                if (renderTask.mAttachedCallbacks != null) {
                                    for (Task.CallBack callBack : renderTask.mAttachedCallbacks) {
                                        CountedTask countedTask = (CountedTask) callBack;
                                        countedTask.decrement();
                                        if (countedTask.getCount() == 0) {
                                            callBack.result(renderTask);
                                        }
                                    }
                                }
                                if (PageRenderView.this.pageIndex == renderTask.pageIndex) {
                                    PageRenderView.tileKey.setRect(renderTask.renderRect);
                                    // Removes the entry only if the size still matches and the map
                                    // still points at this task, so a newer task for the same
                                    // rectangle is not dropped.
                                    if (renderTask.renderSize.x == PageRenderView.this.renderSize.x && PageRenderView.this.pageTasks.get(PageRenderView.tileKey) == renderTask) {
                                        PageRenderView.this.pageTasks.remove(PageRenderView.tileKey);
                                    }
                                    if (renderTask.exeSuccess() && !renderTask.isCanceled()) {
                                        PageRenderView.this.dirty = renderTask.dirty;
                                        // A result at the current render size replaces any
                                        // existing tile for that rectangle, whose bitmap is
                                        // recycled first, for example a stale one.
                                        if (renderTask.renderSize.x == PageRenderView.this.renderSize.x) {
                                            RectHolder rectHolder = new RectHolder(renderTask.renderRect);
                                            TileBitmap oldTile = PageRenderView.this.bitmapCache.get(rectHolder);
                                            if (oldTile != null) {
                                                PageRenderView.this.docManager.cacheRecycledBitmap(oldTile.bitmap);
                                                PageRenderView.this.bitmapCache.remove(rectHolder);
                                            }
                                            PageRenderView.this.bitmapCache.put(rectHolder, new TileBitmap(renderTask.bitmap));
                                            // Without force, each tile invalidates its own
                                            // rectangle while drawing is enabled. Otherwise only
                                            // the task flagged lastTile invalidates the whole
                                            // view, once. With force, the counted handler above
                                            // does the invalidation instead.
                                            if (!invalidate && !PageRenderView.this.viewCtrl.isAutoScrolling()) {
                                                if (PageRenderView.this.docManager.isDrawEnabled()) {
                                                    PageRenderView.this.invalidateRect(renderTask.renderRect);
                                                } else if (renderTask.lastTile) {
                                                    PageRenderView.this.invalidateRect(null);
                                                    renderTask.setLastTile(false);
                                                }
                                            }
                                            return;
                                        } else if (renderTask.renderSize.x == PageRenderView.this.cacheSize.x) {
                                            PageRenderView.this.fallbackTiles.put(new RectHolder(renderTask.renderRect), new TileBitmap(renderTask.bitmap));
                                            if (!invalidate && !PageRenderView.this.viewCtrl.isAutoScrolling()) {
                                                if (PageRenderView.this.docManager.isDrawEnabled()) {
                                                    PageRenderView.this.invalidateRect(renderTask.renderRect);
                                                } else if (renderTask.lastTile) {
                                                    PageRenderView.this.invalidateRect(null);
                                                    renderTask.setLastTile(false);
                                                }
                                            }
                                            return;
                                        }
                                    }
                                }
                                // Every other outcome (other page, failure, cancel, size no longer
                                // used) recycles the bitmap.
                                if (renderTask.bitmap != null) {
                                    PageRenderView.this.docManager.cacheRecycledBitmap(renderTask.bitmap);
                                }
                            }
                        });
                        if (task != null) {
                            task.deliverCallbacks(task2);
                        }
                        if (invalidationHandler != null) {
                            task2.attachCallback(invalidationHandler);
                            invalidationHandler.increment();
                        }
                        if (layoutListenerHandler != null) {
                            task2.attachCallback(layoutListenerHandler);
                            layoutListenerHandler.increment();
                        }
                        if (highPriority) {
                            // drawImmediate from setBounds raises tile tasks to priority 6; the
                            // preview uses 4.
                            task2.setPriority(6);
                        }
                        if (!this.docManager.isDrawEnabled()) {
                            // With drawing disabled, only tile (firstRow, lastCol) is flagged. The
                            // loop order makes it the last one enqueued, so its arrival triggers
                            // one full invalidation.
                            if (y == firstRow && x == lastCol) {
                                task2.setLastTile(true);
                            } else {
                                task2.setLastTile(false);
                            }
                        }
                        this.docManager.enqueue(task2);
                        this.pageTasks.put(new RectHolder(bounds), task2);
                    }
                }
            }
        }
        // If no task was attached because every tile was reused, the handlers fire now with a null
        // task, which the invalidation check accepts.
        if (invalidationHandler != null && invalidationHandler.getCount() == 0) {
            invalidationHandler.result(null);
        }
        if (layoutListenerHandler != null && layoutListenerHandler.getCount() == 0) {
            layoutListenerHandler.result(null);
        }
    }

    @Override
    protected float computeScale() {
        // The continuous flag of viewState selects the shared widest/tallest fit over the per-page
        // fit.
        if (this.hostView.viewState.continuous) {
            return computeUniformFitScale();
        }
        return computeFitScale();
    }

    @Override
    protected void layoutPage(int width, int height) {
        // Resizes pageBounds and keeps its top-left corner. Only the first call sets the render
        // size to the on-screen size. Later resizes leave renderSize as it is, so the ratio
        // differs from 1 until onAttach resets it.
        if (!this.laidOut || this.pageBounds.width() != width || this.pageBounds.height() != height) {
            this.pageBounds.right = this.pageBounds.left + width;
            this.pageBounds.bottom = this.pageBounds.top + height;
            if (!this.laidOut) {
                this.laidOut = true;
                this.renderSize.set(this.pageBounds.width(), this.pageBounds.height());
            }
        }
    }

    @Override
    public void invalidateRectWithListener(Rect rect, final Renderer2.LayoutListener listener) {
        // Only acts when the last render reported dirty; otherwise nothing happens and the
        // listener is never called. The rectangle is in page pixels: its tiles are marked stale,
        // the preview is re-rendered, and tiles are re-laid with force and high priority.
        if (this.dirty) {
            markTilesStale(rect);
            requestPreview(true);
            setBounds(this.pageBounds.left, this.pageBounds.top, this.pageBounds.right, this.pageBounds.bottom, true, true, new Renderer2.LayoutListener() {
                @Override
                public void onFinished(Renderer2 renderer2, boolean finished) {
                    if (listener != null) {
                        listener.onFinished(renderer2, finished);
                    }
                }
            });
        }
    }

    @Override
    protected void setBounds(int left, int top, int right, int bottom, boolean force, boolean drawImmediate, Renderer2.LayoutListener layoutListener) {
        this.pageBounds.set(left, top, right, bottom);
        // Layout is skipped while blank, or while auto-scrolling once AndroidCompat is
        // initialized. The listener is still told false.
        if (this.blank || (AndroidCompat.initialized && this.viewCtrl.isAutoScrolling())) {
            if (layoutListener != null) {
                layoutListener.onFinished(null, false);
            }
            return;
        }
        clipToPage(tempRectF);
        // No visible area means pending tasks and current tiles are dropped.
        if (tempRectF.width() == 0.0f || tempRectF.height() == 0.0f) {
            clearPageTasks();
            clearBitmapCache();
            if (layoutListener != null) {
                layoutListener.onFinished(null, false);
            }
            return;
        }
        // Visible page pixels times the ratio, over 512, gives tile indices. Example: ratio 1.5
        // with top 700 and bottom 1400 gives rows 2..4.
        float ratio = (float) this.renderSize.x / this.pageBounds.width();
        int firstCol = (int) ((tempRectF.left * ratio) / 512.0f);
        int lastCol = (int) ((tempRectF.right * ratio) / 512.0f);
        int firstRow = (int) ((tempRectF.top * ratio) / 512.0f);
        int lastRow = (int) ((tempRectF.bottom * ratio) / 512.0f);
        // swap current and previous caches so visible tiles can be reused
        ObjectMap<RectHolder, TileBitmap> tempTileCache = this.bitmapCache;
        // After the swap the previous tiles and tasks sit in tileCache and tileTasks, where
        // loadTiles takes what is still visible.
        this.bitmapCache = this.tileCache;
        this.tileCache = tempTileCache;
        ObjectMap<RectHolder, RenderTask> tempTileTasks = this.pageTasks;
        this.pageTasks = this.tileTasks;
        this.tileTasks = tempTileTasks;
        loadTiles(firstRow, lastRow, firstCol, lastCol, force, drawImmediate, layoutListener);
        // Whatever loadTiles did not claim is off screen: the bitmaps are recycled and the tasks
        // are passed to removeTask.
        for (TileBitmap t : this.tileCache.values()) {
            this.docManager.cacheRecycledBitmap(t.bitmap);
        }
        this.tileCache.clear();
        for (Task t2 : this.tileTasks.values()) {
            this.docManager.removeTask(t2);
        }
        this.tileTasks.clear();
    }

    private boolean drawFromTileCache(Canvas canvas, Point renderSize, RectF rectF, float scale) {
        // Returns false when empty so drawTiles falls back to the preview. Otherwise it returns
        // true even if some tiles only got a fill.
        if (this.fallbackTiles.size() == 0) {
            return false;
        }
        // Maps current render pixels into the old render size. Example: cacheSize.x 1000,
        // renderSize.x 2000 gives 0.5; with scale 2 the destination factor 1/(0.5*2) is 1.
        float sizeRatio = (float) this.cacheSize.x / renderSize.x;
        tempRectF4.set(rectF);
        scaleRect(tempRectF4, sizeRatio);
        int firstCol = (int) (tempRectF4.left / 512.0f);
        int lastCol = (int) (tempRectF4.right / 512.0f);
        int firstRow = (int) (tempRectF4.top / 512.0f);
        int lastRow = (int) (tempRectF4.bottom / 512.0f);
        for (int i = firstRow; i <= lastRow; i++) {
            for (int j = firstCol; j <= lastCol; j++) {
                // Bounds are clipped to cacheSize, the size the fallback tiles were cut at.
                tileKey.setBounds(j * 512, i * 512, Math.min((j + 1) * 512, this.cacheSize.x), Math.min((i + 1) * 512, this.cacheSize.y));
                if (!(tileKey.getWidth() == 0 || tileKey.getHeight() == 0)) {
                    tempRectF5.set(tileKey.rect);
                    tempRectF6.set(tileKey.rect);
                    TileBitmap tile = this.fallbackTiles.get(tileKey);
                    if (tile != null) {
                        tempRectF5.intersect(tempRectF4);
                        tempRectF5.offset(-tempRectF6.left, -tempRectF6.top);
                        tempRectF6.intersect(tempRectF4);
                        scaleRect(tempRectF6, 1.0f / (sizeRatio * scale));
                        tempRectF5.round(tempRect);
                        tempRectF6.round(tempRect2);
                        canvas.drawBitmap(tile.bitmap, tempRect, tempRect2, fillPaint);
                    } else if (this.previewBitmap == null || this.previewBitmap.isRecycled()) {
                        fillPaint.setColor(Color.WHITE);
                        tempRectF6.intersect(tempRectF4);
                        scaleRect(tempRectF6, 1.0f / (sizeRatio * scale));
                        tempRectF6.round(tempRect2);
                        canvas.drawRect(tempRect2, fillPaint);
                    } else {
                        tempRectF6.intersect(tempRectF4);
                        // The preview is scaled against cacheSize here, since the rectangle is
                        // already in old render pixels.
                        float previewRatioX = (float) this.previewBitmap.getWidth() / this.cacheSize.x;
                        float previewRatioY = (float) this.previewBitmap.getHeight() / this.cacheSize.y;
                        tempRectF5.set(tempRectF6.left * previewRatioX, tempRectF6.top * previewRatioY, tempRectF6.right * previewRatioX, tempRectF6.bottom * previewRatioY);
                        scaleRect(tempRectF6, 1.0f / (sizeRatio * scale));
                        tempRectF5.round(tempRect);
                        tempRectF6.round(tempRect2);
                        canvas.drawBitmap(this.previewBitmap, tempRect, tempRect2, fillPaint);
                    }
                }
            }
        }
        return true;
    }

    private float zoomForMode(int zoomMode) {
        AnnotStyle style = this.hostView.viewState;
        // The shared-scale variant is used only when continuous is set and pageStep is 1.
        if (style.continuous && style.pageStep == 1) {
            return applyUniformZoomMode(zoomMode);
        }
        return applyZoomMode(zoomMode);
    }

    private void scaleRect(RectF rectF, float ratio) {
        // Scales in place about the origin, so it only suits rectangles measured from the page's
        // top-left.
        rectF.left *= ratio;
        rectF.top *= ratio;
        rectF.right *= ratio;
        rectF.bottom *= ratio;
    }

    @Override
    protected void setPageSize(int pageIndex, PointF pageSize, PointF displaySize) {
        // Clears blank so the lifecycle hooks act again, stores the new page and display sizes, and
        // resets scaleFactor to 1.
        this.blank = false;
        this.pageSize.set(pageSize);
        this.displaySize.set(displaySize);
        this.zoomScale = computeScale();
        this.scaledSize = computeScaledSize();
        this.scaleFactor = 1.0f;
        boolean samePage = this.pageIndex == pageIndex;
        if (!samePage) {
            this.pageIndex = pageIndex;
        }
        // Non-validating, so a preview is queued only if none exists or is pending.
        requestPreview(false);
        this.hostView.savePageAnchor(this.pageIndex);
        if (samePage) {
            // Only a change on the same page is reported as a resize. savePageAnchor runs before
            // this either way.
            this.hostView.onPageResized(this);
        }
    }

    private void markTilesStale(Rect rect) {
        // Converts the page-pixel rectangle to tile indices. Cached tiles and pending tasks there
        // get flagged, and loadTiles re-renders or replaces them on the next layout.
        float ratio = (float) this.renderSize.x / this.pageBounds.width();
        int firstCol = (int) (rect.left * ratio / 512.0f);
        int lastCol = (int) (rect.right * ratio / 512.0f);
        int firstRow = (int) (rect.top * ratio / 512.0f);
        int lastRow = (int) (rect.bottom * ratio / 512.0f);
        // cacheSize now records the current render size.
        this.cacheSize.set(this.renderSize.x, this.renderSize.y);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                Rect bounds = new Rect(col * 512, row * 512, Math.min((col + 1) * 512, this.renderSize.x), Math.min((row + 1) * 512, this.renderSize.y));
                if (!(bounds.width() == 0 || bounds.height() == 0)) {
                    tileKey.setRect(bounds);
                    TileBitmap tile = this.bitmapCache.get(tileKey);
                    if (tile != null) {
                        tile.stale = true;
                    }
                    RenderTask task = this.pageTasks.get(tileKey);
                    if (task != null) {
                        task.setStale(true);
                    }
                }
            }
        }
    }

    @Override
    protected void drawContent(Canvas canvas) {
        drawTiles(canvas);
    }

    protected void requestPreview(final boolean validating) {
        // With validating set, a new full-page render is always queued. It renders at
        // getTileSize(pageIndex) into a bitmap of that size.
        if ((this.previewBitmap == null && this.previewTask == null) || validating) {
            Point previewSize = this.docManager.getTileSize(this.pageIndex);
            Task renderTask = new RenderTask(this.docManager, this.docManager.getDoc(), this.pageIndex, this.viewCtrl.getViewStatus().pageStep, this.viewCtrl.getViewStatus().continuous, 0, 0, new Rect(0, 0, previewSize.x, previewSize.y), previewSize, 2, this.viewCtrl.getViewStatus().colorMode, this.viewCtrl.getViewStatus().renderFlags, new Task.CallBack() {
                @Override
                public void result(Task task) {
                    RenderTask renderTask = (RenderTask) task;
                    if (renderTask.errorCode() == 10) {
                        PageRenderView.this.viewCtrl.recoverForOOM();
                    } else if (PageRenderView.this.pageIndex != renderTask.pageIndex) {
                        if (renderTask.bitmap != null && validating) {
                            PageRenderView.this.docManager.cacheTileBitmap(renderTask.bitmap);
                        }
                    } else if (!renderTask.progressive || renderTask.isCanceled()) {
                        if (PageRenderView.this.previewTask == task) {
                            PageRenderView.this.previewTask = null;
                        }
                        if (renderTask.exeSuccess() && !renderTask.isCanceled()) {
                            PageRenderView.this.dirty = renderTask.dirty;
                            if (validating && PageRenderView.this.previewBitmap != null) {
                                PageRenderView.this.docManager.cacheTileBitmap(PageRenderView.this.previewBitmap);
                            }
                            PageRenderView.this.previewBitmap = renderTask.bitmap;
                            // A first, non-validating preview triggers onDetach to lay out tiles,
                            // and a full invalidation if drawing is enabled.
                            if (!validating && !PageRenderView.this.viewCtrl.isAutoScrolling()) {
                                PageRenderView.this.onDetach();
                                if (PageRenderView.this.docManager.isDrawEnabled()) {
                                    PageRenderView.this.invalidateRect(null);
                                }
                            }
                        } else if (renderTask.bitmap != null && validating) {
                            PageRenderView.this.docManager.cacheTileBitmap(renderTask.bitmap);
                        }
                    } else if (!validating && !PageRenderView.this.viewCtrl.isAutoScrolling()) {
                        PageRenderView.this.previewBitmap = renderTask.bitmap;
                        PageRenderView.this.invalidateRect(null);
                    }
                }
            });
            renderTask.setPriority(4);
            this.docManager.enqueue(renderTask);
            // Any earlier pending preview task is no longer tracked once this one is stored.
            this.previewTask = renderTask;
        }
    }

    private float applyUniformZoomMode(int zoomMode) {
        PointF widestPageSize = this.docManager.getWidestPage();
        PointF tallestPageSize = this.docManager.getTallestPage();
        // widestScale and tallestScale fit the widest and the tallest page wholly in the view;
        // commonScale is the smaller of the two.
        float widestScale = Math.min(this.hostView.getWidth() / widestPageSize.x, this.hostView.getHeight() / widestPageSize.y);
        float tallestScale = Math.min(this.hostView.getWidth() / tallestPageSize.x, this.hostView.getHeight() / tallestPageSize.y);
        float commonScale = Math.min(widestScale, tallestScale);
        float resultScale = 1.0f;
        float scale = 1.0f;
        switch (zoomMode) {
            case 0:
                resultScale = this.hostView.getMinZoom();
                break;
            case 1:
                float commonWidestScale = this.hostView.getWidth() / widestPageSize.x;
                // scale relates the chosen fit to the old zoomScale and is applied to scaledSize
                // below. The returned value relates the width- or height-only fit to the
                // whole-page fit.
                scale = widestScale / this.zoomScale;
                this.zoomScale = commonWidestScale;
                resultScale = commonWidestScale / widestScale;
                break;
            case 2:
                float commonTallestScale = this.hostView.getHeight() / tallestPageSize.y;
                scale = tallestScale / this.zoomScale;
                this.zoomScale = commonTallestScale;
                resultScale = commonTallestScale / tallestScale;
                break;
            case 3:
                // Mode 3 returns 1, since the target scale equals commonScale.
                scale = commonScale / this.zoomScale;
                this.zoomScale = commonScale;
                resultScale = commonScale / commonScale;
                break;
            default:
                break;
        }
        this.scaledSize = new Point((int) (this.scaledSize.x * scale), (int) (this.scaledSize.y * scale));
        // If the scaled size collapses to zero, the per-page fit is used instead and scaledSize
        // is rescaled by its factor. Otherwise the factor is stored in viewState.scale.
        if (this.scaledSize.x <= 0 || this.scaledSize.y <= 0) {
            resultScale = applyZoomMode(zoomMode);
            this.scaledSize = new Point((int) (this.scaledSize.x * resultScale), (int) (this.scaledSize.y * resultScale));
        } else {
            this.hostView.viewState.scale = resultScale;
        }
        return resultScale;
    }
}
