/*
 * Renders renderRect of a page drawn at renderSize into a bitmap on the task thread under
 * DocLock: type 2 the whole page into a tile bitmap of the controller's, type 4 one 512-pixel tile
 * into a pooled bitmap. The display matrix follows the view rotation and the controller's crop
 * rectangle; layout mode 2 draws the reflowed page. Bitmaps come from the pools in prepare, on the
 * main looper, like every other use of the pools.
 */
package com.zaltero.sdk;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.common.Renderer;
import com.zaltero.sdk.common.fxcrt.Matrix2D;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.PDFPage;
import com.zaltero.sdk.pdf.ReflowPage;

/**
 * Each task captures the view rotation and the view's page layout mode when it is built, and also
 * the controller's rectangle for the page when the controller's getLayoutMode isn't -1. The
 * drawing therefore matches the state the task was queued under, even if the view changes before
 * the task runs. prepare picks the bitmap. execute parses the page, builds a reflow or display
 * matrix, runs the engine's progressive render to its end, then lets the controller draw on with
 * the same renderer and matrix. The outcome is left in mStatus and mErr for finish to report.
 */
class RenderTask extends Task {
    protected int pageIndex;
    protected Bitmap bitmap;
    protected Rect renderRect;
    protected Point renderSize;
    /**
     * Set only by a successful execute; nothing in this class clears it.
     */
    protected boolean dirty;
    protected boolean progressive;
    protected boolean lastTile;
    /**
     * Only setStale and isStale touch this; execute renders whatever its value.
     */
    private boolean stale;
    private final PDFDoc doc;
    private final int type;
    private final int originX, originY;
    private final int rotation;
    private final int layoutMode;
    private final RectF cropRect;

    protected RenderTask(PageRenderController docManager, PDFDoc doc, int pageIndex, int pageStep, boolean continuous, int originX, int originY,
                         Rect renderRect, Point renderSize, int type, int colorMode, int renderFlags, CallBack callBack) {
        super(callBack);
        this.mDocManager = docManager;
        this.doc = doc;
        this.pageIndex = pageIndex;
        this.originX = originX;
        this.originY = originY;
        this.renderRect = renderRect;
        this.renderSize = renderSize;
        this.type = type;
        PDFViewCtrl viewCtrl = docManager.getViewCtrl();
        rotation = viewCtrl.getViewRotation();
        layoutMode = viewCtrl.getPageLayoutMode();
        // A null rectangle makes displayMatrix fit the whole page to renderSize.
        cropRect = docManager.getLayoutMode() != -1 ? docManager.getPageRect(pageIndex) : null;
    }

    protected void setLastTile(boolean lastTile) {
        this.lastTile = lastTile;
    }

    protected void setStale(boolean stale) {
        this.stale = stale;
    }

    protected boolean isStale() {
        return stale;
    }

    @Override
    protected void prepare() {
        // Type 2 reuses the controller's page-sized bitmap for this page; any other type takes a
        // 512-pixel tile from the pool. A null result is turned by execute into error 10.
        bitmap = type == 2 ? mDocManager.getTileBitmap(pageIndex) : mDocManager.obtainBitmap();
    }

    @Override
    protected void execute() {
        // Only a queued task runs, so a task already run or failed is left as it is.
        if (mStatus != 1) {
            return;
        }
        mStatus = 2;
        DocLock.getInstance().lock();
        try {
            // This is caught below like a real OutOfMemoryError, so a missing bitmap ends as error
            // 10 with the lock released.
            if (bitmap == null) {
                throw new OutOfMemoryError();
            }
            if (doc == null || doc.isEmpty()) {
                throw new PDFException(6);
            }
            // needPauseNow turns true as soon as cancel has been called, which asks the engine to
            // stop.
            PauseCallbackImpl pause = new PauseCallbackImpl(this, layoutMode, layoutMode == 2, true);
            PDFPage page = getPage(doc, pageIndex, pause);
            // A page that can't be parsed fails the task with 6.
            if (page == null) {
                mErr = 6;
                mStatus = -1;
                return;
            }
            Renderer renderer = new Renderer(bitmap);
            // The controller decides, annotation by annotation, whether the engine draws it.
            renderer.setAnnotFilter(mDocManager::shouldDrawAnnot);
            Matrix2D matrix;
            Progressive job;
            if (layoutMode == 2) {
                ReflowPage reflowPage = reflow(page, pause);
                // Reflow lays text over the view width less 20, so this scale stretches that
                // layout to renderSize.x. A 1080-wide view gives 1060, and a renderSize.x of 2120
                // then gives a scale of 2. The translation puts renderRect's corner at the
                // bitmap's corner: with originX 0 and a tile whose left is 512, content moves left
                // by 512.
                float scale = renderSize.x / (mDocManager.getViewCtrl().getDisplayViewWidth() - 20f);
                matrix = new Matrix2D(scale, 0, 0, scale, originX - renderRect.left, originY - renderRect.top);
                job = renderer.startRenderReflowPage(reflowPage, matrix, pause);
            } else {
                matrix = displayMatrix(page);
                job = renderer.startRender(page, matrix, pause);
            }
            // The engine reports 1 while work remains and 2 when finished; any other state fails
            // the task with 6.
            int state = 1;
            while (state == 1) {
                state = job.resume();
            }
            if (state != 2) {
                mErr = 6;
                mStatus = -1;
                return;
            }
            // The controller draws onto the same bitmap with the same matrix before the task
            // counts as done.
            mDocManager.renderPage(page, renderer, matrix);
            dirty = true;
            progressive = false;
            mErr = 0;
            mStatus = 3;
        } catch (PDFException e) {
            mErr = e.getLastError();
            mStatus = -1;
        } catch (OutOfMemoryError e) {
            mErr = 10;
            mStatus = -1;
        } finally {
            DocLock.getInstance().unlock();
        }
    }

    /**
     * The page drawn at renderSize, moved so that renderRect's corner is the bitmap's; with a crop
     * rectangle, the whole page is drawn larger so that the rectangle fills renderSize.
     */
    private Matrix2D displayMatrix(PDFPage page) {
        int dx = originX - renderRect.left;
        int dy = originY - renderRect.top;
        if (cropRect == null) {
            return page.getDisplayMatrix(dx, dy, renderSize.x, renderSize.y, rotation);
        }
        // The scale fits the crop width to renderSize.x, and the whole page is drawn at that
        // scale. A crop 100 wide, at a renderSize.x of 1080, gives 10.8, so a 612 x 792 page is
        // drawn 6609 x 8553 with the fractions dropped. When the page and view rotations together
        // turn the page, width and height swap.
        PointF cropSize = mDocManager.getPageSizeFromRect(pageIndex, cropRect);
        boolean turned = mDocManager.isRotated((page.getRotation() + rotation) % 4);
        float scale = renderSize.x / cropSize.x;
        int width = (int) ((turned ? page.getHeight() : page.getWidth()) * scale);
        int height = (int) ((turned ? page.getWidth() : page.getHeight()) * scale);
        Matrix matrix = SDKUtil.toMatrix(page.getDisplayMatrix(0, 0, width, height, rotation));
        // mapRect writes into its argument, so a copy keeps cropRect intact. Its result is sorted,
        // so left and top are the rectangle's smallest corner under any rotation.
        RectF corner = new RectF(cropRect);
        matrix.mapRect(corner);
        // Moving by the mapped corner brings the crop rectangle to the origin; dx and dy then move
        // renderRect's corner there as well.
        return page.getDisplayMatrix(dx - Math.round(corner.left), dy - Math.round(corner.top), width, height, rotation);
    }

    /**
     * The page's text laid as PageSizeTask2 lays it to size the page.
     */
    private ReflowPage reflow(PDFPage page, PauseCallbackImpl pause) throws PDFException {
        PDFViewCtrl viewCtrl = mDocManager.getViewCtrl();
        // A 1080 x 1920 view gives a scope of 1060 x 1880.
        float scopeWidth = viewCtrl.getDisplayViewWidth() - 20;
        float scopeHeight = viewCtrl.getDisplayViewHeight() - 40;
        // For a 612 x 792 page in that scope, the ratios are 1060/612 = 1.73 and 1880/792 = 2.37.
        // The smaller, times 1.2, gives a zoom of 2.08, and the zoom never goes below 0.25.
        float zoom = Math.max(0.25f, 1.2f * Math.min(Math.min(scopeHeight, scopeWidth) / page.getWidth(),
                Math.max(scopeHeight, scopeWidth) / page.getHeight()));
        ReflowPage reflowPage = new ReflowPage(page);
        reflowPage.setScreenSize(scopeWidth, scopeHeight);
        // At a view scale of 1 this sets 207, from (int) 207.8, kept within 25 to 1000; the line
        // space becomes 4.16.
        reflowPage.setZoom(Math.min(1000, Math.max(25, (int) (100 * viewCtrl.getViewStatus().scale * zoom))));
        reflowPage.setLineSpace(2 * zoom);
        reflowPage.setParseFlags(viewCtrl.getReflowMode());
        Progressive job = reflowPage.startParse(pause);
        int state = 1;
        while (state == 1) {
            state = job.resume();
        }
        // execute catches this and ends the task with the exception's code.
        if (state != 2) {
            throw new PDFException(6);
        }
        return reflowPage;
    }
}
