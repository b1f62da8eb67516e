/*
 * Coordinates page geometry, tile bitmap reuse and background work for a PDFViewCtrl. Opening,
 * closing, page-size loading, crop-bounds loading and rendering are wrapped as Task objects and
 * handed to a TaskScheduler. Their callbacks write results into pageInfos, the XFA fields or the
 * view controller, and then notify the page view. Two serial counters, docSerial and renderSerial,
 * let chained per-page refreshes stop once a newer refresh has started. Page rectangles stored by
 * layoutPages feed getPageRect, which feeds the display matrices that the point and rectangle
 * conversion methods apply or invert.
 */
package com.zaltero.sdk;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.util.SparseArray;

import com.zaltero.sdk.addon.xfa.AppProviderCallback;
import com.zaltero.sdk.addon.xfa.XFADoc;
import com.zaltero.sdk.addon.xfa.XFAPage;
import com.zaltero.sdk.common.Library;
import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.common.Renderer;
import com.zaltero.sdk.common.fxcrt.Matrix2D;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.PDFPage;
import com.zaltero.sdk.pdf.PageBasicInfo;
import com.zaltero.sdk.pdf.annots.Annot;
import com.zaltero.sdk.rms.RenderCallback;
import com.zaltero.sdk.rms.RmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

class PageRenderController {
	/**
	 * Static, so the limit is shared by every instance; cacheTileBitmap drops bitmaps once
	 * cachedBitmaps holds this many.
	 */
	private static int maxCachedBitmaps = 2;
	/**
	 * Static and overwritten by every constructor, so the most recently built controller sets the
	 * cap on recycledBitmaps for all instances.
	 */
	private static int maxRecycledTiles = 4;
	/**
	 * Incremented by invalidateAll; each page-size callback in a scheduleRefresh chain compares
	 * its captured serial to this value and drops its result when they differ.
	 */
	protected long docSerial = 0;
	private PDFViewCtrl viewCtrl = null;
	private Point screenSize = null;
	private boolean drawEnabled = true;
	/**
	 * Set by openFromUri and openFromUrl; while it is true invalidateAll does nothing. Within this
	 * class it is cleared only by a failed open or by closeDocument.
	 */
	protected boolean loading = false;
	/**
	 * Holds full-page tile bitmaps sized by getTileSize; getTileBitmap reuses them only when the
	 * dimensions match exactly.
	 */
	private ArrayList<Bitmap> cachedBitmaps = new ArrayList<>(8);
	/**
	 * Holds 512x512 bitmaps handed back through cacheRecycledBitmap and reused first by
	 * obtainBitmap.
	 */
	private ArrayList<Bitmap> recycledBitmaps = new ArrayList<>(8);
	private TaskScheduler scheduler;
	/**
	 * -1 means page sizes come straight from viewCtrl. Any other value means getPageRect and
	 * getPageMatrix use rectangles stored in pageRectMap, or the shared allPagesRect.
	 */
	private int layoutMode = -1;
	/**
	 * Page rectangles in PDF orientation (top greater than bottom), keyed by page index; filled by
	 * layoutPages and rewritten by insertPages, removePages and swapPages.
	 */
	private HashMap<Integer,RectF> pageRectMap = new HashMap<>();
	private RectF allPagesRect = new RectF();
	/**
	 * True after layoutPages(-1, ...); in layout mode 2 getPageRect then clips allPagesRect to
	 * each page on demand.
	 */
	private boolean allPagesMode = false;
	/**
	 * Incremented by refreshPage; scheduleCropRefresh callbacks stop chaining when their captured
	 * serial no longer equals it.
	 */
	protected long renderSerial = 0;
	private boolean continuousMode = false;
	/**
	 * Stays -1 until setPageRotation is called.
	 */
	private int pageRotation = -1;

	private XFADoc xfaDoc = null;
	private boolean xfaLoaded = false;
	/**
	 * Stores the whole size of the widest page seen, so widestPage.y is that page's height and not
	 * the largest height.
	 */
	private PointF widestPage = new PointF();
	/**
	 * Likewise holds the whole size of the tallest page; getZoomForPage uses both extremes in
	 * continuous mode.
	 */
	private PointF tallestPage = new PointF();
	/**
	 * Static, shared across instances; createXfaDoc creates and registers a default provider only
	 * when none has been set.
	 */
	private static AppProviderCallback appProviderCallback;
	private RmsManager renderHandler;
	private String protectionInfo;
	private String contentInfo;
	private ViewStateListener listener;
	private RenderQueue taskQueue;
	/**
	 * Per-page sizes keyed by page index. resolvePageSize returns fitSize; getCachedPageSize and
	 * the size-update loops read pageSize.
	 */
	protected SparseArray<PageSizeInfo> pageInfos;

	/**
	 * Only pageSize and fitSize are kept; the other constructor arguments are accepted and
	 * ignored.
	 */
	static class PageSizeInfo{
		PointF pageSize;
		PointF fitSize;

		protected PageSizeInfo(int layoutMode,boolean succeed,PointF pageSize, PointF fitSize, Matrix matrix, ArrayList<String> baseIdList) {
			this.pageSize = pageSize;
			this.fitSize = fitSize;
		}
	}

	/**
	 * Sets maxRecycledTiles to the number of 512-pixel tiles that cover the raw screen, rounding
	 * each axis up.
	 */
	protected PageRenderController(PDFViewCtrl viewCtrl) {
		this.viewCtrl = viewCtrl;
		scheduler = new TaskScheduler(viewCtrl);
		pageInfos = new SparseArray<>();
		int width = viewCtrl.getRawScreenWidth();
		int height = viewCtrl.getRawScreenHeight();
		int tileSize = 512;
		// Ceiling division per axis, e.g. 1080x1920 gives 3 * 4 = 12 tiles.
		maxRecycledTiles = ((width + tileSize - 1) / tileSize) * ((height + tileSize - 1) / tileSize);
	}

	/**
	 * The four conversion methods act only in layout modes 1, 3 and 4, and return false in every
	 * other mode.
	 */
	private boolean isSinglePageView() {
		return viewCtrl.getViewStatus().layoutMode == 1
				|| viewCtrl.getViewStatus().layoutMode == 3
				|| viewCtrl.getViewStatus().layoutMode == 4;
	}

	/**
	 * Tries the cached pageInfos size first, then viewCtrl's size, then the default annotation
	 * page size, so the result is never null.
	 */
	private PointF getPageSizeOrDefault(int pageIndex) {
		PointF size = getCachedPageSize(pageIndex);
		if (size == null)
			size = viewCtrl.getPageSize(pageIndex);
		if (size == null)
			size = new PointF(AnnotStyle.defaultPageWidth, AnnotStyle.defaultPageHeight);
		return size;
	}

	protected void reset() {
		allPagesMode = false;
		pageRectMap.clear();
		allPagesRect.setEmpty();
	}

	protected void cancelRenderTasks() {
		scheduler.scheduleNext();
	}

	protected void removeTask(Task task) {
		scheduler.cancelTask(task);
	}

	/**
	 * Finds the zoom that fits the page on the screen in portrait and in landscape and keeps the
	 * larger one, so one tile size serves both orientations. Example: screen 1080x1920, page
	 * 612x792, min zoom 1: portrait = min(1.7647, 2.4242) = 1.7647 and landscape = min(3.137,
	 * 1.3636) = 1.3636, giving a 1080x1397 tile.
	 */
	protected Point getTileSize(int pageIndex) {
		// Fetched on the first call and reused afterwards.
		if (screenSize == null) {
			screenSize = viewCtrl.getScreenSize();
		}

		PointF size = new PointF();
		if (layoutMode == -1) {
			size = getPageSizeOrDefault(pageIndex);
		} else {
			RectF rectF = getPageRect(pageIndex);
			// A null rectangle means this page is not laid out yet, so the method falls back to
			// the document size.
			if (rectF == null) {
				size = getPageSizeOrDefault(pageIndex);
			} else {
				size.set(getPageSizeFromRect(pageIndex, rectF));
			}
		}

		float portrait = Math.min(screenSize.x / size.x, screenSize.y / size.y);
		float landscape = Math.min(screenSize.y / size.x, screenSize.x / size.y);
		float zoom = Math.max(portrait, landscape);
		Point ret = new Point();
		ret.x = (int) (size.x * zoom * viewCtrl.getMinZoomLimit());
		// Rounds the width up to a multiple of 4, e.g. 1081 becomes 1084; the height is left as
		// computed.
		ret.x = ((ret.x + 3) / 4) * 4;
		ret.y = (int) (size.y * zoom * viewCtrl.getMinZoomLimit());
		return ret;
	}

	protected void cancelAllTasks() {
		scheduler.enable();
	}

	protected PointF getCachedPageSize(int pageIndex) {
		PageSizeInfo pageSizeInfo = pageInfos.get(pageIndex);
		// Returns null until a size task or layoutPages has stored an entry for the page.
		return pageSizeInfo != null ? pageSizeInfo.pageSize : null;
	}

	protected AppProviderCallback getAppProviderCallback() {
		return appProviderCallback;
	}

	protected void setLayoutMode(int layoutMode) {
		this.layoutMode = layoutMode;
	}

	protected Task getCurrentTask() {
		return scheduler.getCurrentTask();
	}

	/**
	 * Returns null when no UI extensions manager is attached.
	 */
	protected Annot getFocusAnnot() {
		if (null != viewCtrl.getUIExtensionsManager()) {
			return viewCtrl.getUIExtensionsManager().getFocusAnnot();
		}

		return null;
	}

	protected PointF getTallestPage() {
		return tallestPage;
	}

	protected PointF getWidestPage() {
		return widestPage;
	}

	protected PDFViewCtrl getViewCtrl() {
		return viewCtrl;
	}

	public SparseArray<PageSizeInfo> getPageInfos() {
		return pageInfos;
	}

	/**
	 * Reuses the oldest recycled bitmap first. Otherwise it allocates a 512x512 RGB_565 bitmap; on
	 * OutOfMemoryError it calls doForOOM and returns null, so callers must handle null.
	 */
	protected Bitmap obtainBitmap() {
		Bitmap bitmap = null;
		if (recycledBitmaps.size() > 0) {
			bitmap = recycledBitmaps.remove(0);
		} else {
			try {
				bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError error) {
				viewCtrl.doForOOM();
			}
		}
		return bitmap;
	}

	protected RmsManager getRenderHandler() {
		return renderHandler;
	}

	protected ViewStateListener getListener() {
		return listener;
	}

	protected int getPageRotation() {
		return pageRotation;
	}

	protected XFADoc getXfaDoc() {
		return xfaDoc;
	}

	protected boolean isXfaLoaded() {
		return xfaLoaded;
	}

	protected boolean isContinuous() {
		return continuousMode;
	}

	protected boolean isLandscape() {
		return isRotated(viewCtrl.getViewStatus().rotation);
	}

	protected boolean isDrawEnabled() {
		return drawEnabled;
	}

	protected void invalidateAll() {
		// Skipped while no document is open or while a URI or URL open has left loading set.
		if (!viewCtrl.isDocumentOpened() || loading) {
			return;
		}

		// Bumping the serial makes callbacks from any earlier chain discard their results and stop
		// before the new chain starts at page 0.
		docSerial++;
		long serial = docSerial;
		scheduleRefresh(0, serial);
	}

	protected void releaseBitmaps() {
		recycleAllBitmaps();
	}

	/**
	 * Only bitmaps currently held in the two pools are recycled; bitmaps handed out and not
	 * returned are untouched.
	 */
	protected void recycleAllBitmaps() {
		for (Bitmap b : cachedBitmaps) {
			b.recycle();
		}
		for (Bitmap b : recycledBitmaps) {
			b.recycle();
		}
		cachedBitmaps.clear();
		recycledBitmaps.clear();
	}

	/**
	 * Queues a PageSizeTask2 sized by the page view's center point and always returns null. The
	 * size arrives later through the callback, which stores it in pageInfos and scrolls the view
	 * if it still points at this page.
	 */
	private PointF requestPageSize(final int pageIndex, final AbstractPageView pageView) {
		Point screenSize = pageView.computeCenter();
		Task task = new PageSizeTask2(this, getDoc(), pageIndex, viewCtrl.getPageLayoutMode(), viewCtrl.isContinuous(), screenSize.x, screenSize.y, new Task.CallBack() {
			@Override
			public void result(Task task) {
				PageSizeTask2 pageSizeTask = (PageSizeTask2) task;
				if (!pageSizeTask.exeSuccess()) {
					return;
				}

				// Drops the result if the document was closed, or if the layout mode or parse
				// flags changed after the task was created.
				if (!viewCtrl.isDocumentOpened() || pageSizeTask.layoutMode != viewCtrl.getViewStatus().layoutMode || viewCtrl.getViewStatus().parseFlags != pageSizeTask.parseFlags) {
					return;
				}

				// SparseArray.append also replaces an existing key, so a later result for the same
				// page overwrites the earlier one.
				pageInfos.append(pageSizeTask.pageIndex, new PageSizeInfo(pageSizeTask.layoutMode,true, pageSizeTask.pageSize, pageSizeTask.displaySize, pageSizeTask.matrix, null));
				if (pageView.getPageIndex() == pageSizeTask.pageIndex) {
					pageView.setPageSize(pageSizeTask.pageIndex, pageSizeTask.pageSize, pageSizeTask.displaySize);
				}
			}
		});

		enqueue(task);

		return null;
	}

	protected void clearPageInfos() {
		if (null != pageInfos)
			pageInfos.clear();
	}

	protected int getLayoutMode(){
		return layoutMode;
	}

	protected void setPageRotation(int rotation) {
		pageRotation = rotation;
	}

	/**
	 * A cached fitSize is returned at once. Otherwise the value of pageView.getViewType() picks
	 * which size task to queue, every branch returns null, and the real size reaches the view
	 * later through setPageSize.
	 */
	protected PointF resolvePageSize(int pageIndex, AbstractPageView pageView) {
		PageSizeInfo info = pageInfos.get(pageIndex);
		if (info != null) {
			return info.fitSize;
		}

		switch (pageView.getViewType()) {
			case 1:
				return loadPageInfo(pageIndex, pageView);
			case 2:
				return requestPageSize(pageIndex, pageView);
			case 4:
			case 5:
				return loadPageInfo(pageIndex, pageView);
			default:
				return null;
		}
	}

	protected RenderQueue getTaskQueue() {
		return taskQueue;
	}

	protected Task enqueue(Task task) {
		return scheduler.enqueue(task);
	}

	protected void setRenderPaused(boolean paused) {
		scheduler.cancelAll(paused);
	}

	protected PDFDoc getDoc() {
		return viewCtrl.getDoc();
	}

	/**
	 * The callback copies the XFA document and flag from the task before calling the caller, so
	 * both are already set inside onResult. The scheduler is enabled before the task is queued,
	 * the same order every open method uses.
	 */
	protected void openDocument(String path, byte[] password, final ResultCallback<PDFDoc, Integer, Integer> callback) {
		Task openTask = new OpenDocumentTask2(this, path, password, new Task.CallBack() {
			@Override
			public void result(Task task) {
				OpenDocumentTask2 opend2 = (OpenDocumentTask2) task;
				xfaDoc = opend2.getXfaDoc();
				xfaLoaded = opend2.isXfaLoaded();
				if (callback != null) {
					callback.onResult(opend2.exeSuccess(), opend2.getPdfDoc(), opend2.errorCode(), opend2.extErrorCode());
				}
			}
		});

		scheduler.enable();
		enqueue(openTask);
	}

	/**
	 * Maps a view rectangle back into page space with the inverse display matrix. Android's
	 * mapRect returns a sorted rectangle (top < bottom), so top and bottom are swapped afterwards
	 * to give the PDF orientation used elsewhere in this class.
	 */
	protected boolean convertViewRectToPage(AbstractPageView pageView, int pageIndex, RectF rectF) {
		if (isSinglePageView()) {
			Matrix matrix = getPageMatrix(pageView, pageIndex);
			if (matrix == null)
				return false;

			Matrix reverseMatrix = new Matrix();
			matrix.invert(reverseMatrix);
			reverseMatrix.mapRect(rectF);
			float t = rectF.top;
			rectF.top = rectF.bottom;
			rectF.bottom = t;
			return true;
		}
		return false;
	}

	protected void flushTasks() {
		scheduler.disable();
	}

	/**
	 * Gets the PDF rectangle of the page that is used for display.
	 * @param pageIndex The page index.
	 *
	 * @return The corresponding PDF Rect.
	 */
	protected RectF getPageRect(int pageIndex) {
		// Built with top = height and bottom = 0, the PDF orientation that getPageSizeFromRect and
		// intersectRect expect.
		if (layoutMode == -1) {
			PointF sizeF = viewCtrl.getPageSize(pageIndex);
			return new RectF(0.0f, sizeF.y, sizeF.x, 0.0f);
		}

		RectF rectF = new RectF();
		// Index -1 asks for the shared rectangle itself. Other pages are clipped to their own
		// bounds on first use and memoized in pageRectMap.
		if (allPagesMode && layoutMode == 2) {
			if (pageIndex == -1) {
				rectF.set(allPagesRect);
			} else if(pageRectMap.get(pageIndex) != null) {
				rectF.set(pageRectMap.get(pageIndex));
			} else {
				RectF pageRect = fitPageRect(pageIndex, allPagesRect);
				rectF.set(pageRect);
				pageRectMap.put(pageIndex, pageRect);
			}

		} else {
			// Outside all-pages mode only stored rectangles exist; null tells callers such as
			// requestCropRect and getPageMatrix that the page is not ready.
			if (pageRectMap.get(pageIndex) != null){
				rectF.set(pageRectMap.get(pageIndex));
			} else {
				return null;
			}
		}
		// A new RectF is returned, so callers may change it without touching pageRectMap.
		return rectF;
	}

	/**
	 * Queues a size task using the current view status and a zero size, and always returns null.
	 * Error 10 triggers OOM recovery, and canceled or stale results are dropped before pageInfos
	 * is updated.
	 */
	private PointF loadPageInfo(final int pageIndex, final AbstractPageView pageView) {
		Task task = new PageSizeTask2(this, getDoc(), pageIndex, viewCtrl.getViewStatus().layoutMode, viewCtrl.getViewStatus().continuous, 0, 0, new Task.CallBack() {
			@Override
			public void result(Task task) {
				PageSizeTask2 pageSizeTask = (PageSizeTask2) task;
				// 10: out of memory
				if (pageSizeTask.errorCode() == 10) {
					viewCtrl.recoverForOOM();
					return;
				}
				if (pageSizeTask.exeSuccess() && !pageSizeTask.isCanceled()) {
					if (!viewCtrl.isDocumentOpened() || pageSizeTask.layoutMode != viewCtrl.getViewStatus().layoutMode) {
						return;
					}
					pageInfos.append(pageSizeTask.pageIndex, new PageSizeInfo(pageSizeTask.layoutMode,true, pageSizeTask.pageSize, pageSizeTask.displaySize, pageSizeTask.matrix, null));
					if (pageView.getPageIndex() == pageSizeTask.pageIndex) {
						pageView.setPageSize(pageSizeTask.pageIndex, pageSizeTask.pageSize, pageSizeTask.displaySize);
					}
				}
			}
		});
		enqueue(task);
		return null;
	}

	protected void openDocumentFromBytes(byte[] data, byte[] password, final ResultCallback<PDFDoc, Integer, Integer> callback) {
		Task openTask = new OpenDocumentTask2(this, data, password, new Task.CallBack() {
			@Override
			public void result(Task task) {
				OpenDocumentTask2 opend2 = (OpenDocumentTask2) task;
				xfaDoc = opend2.getXfaDoc();
				xfaLoaded = opend2.isXfaLoaded();
				if (callback != null) {
					callback.onResult(opend2.exeSuccess(), opend2.getPdfDoc(), opend2.errorCode(), opend2.extErrorCode());
				}
			}
		});

		scheduler.enable();
		enqueue(openTask);
	}

	/**
	 * Maps a view point into page space through the inverted page matrix; the point is changed in
	 * place.
	 */
	protected boolean convertViewPointToPage(AbstractPageView pageView, int pageIndex, PointF pointF) {
		if (isSinglePageView()) {

			Matrix matrix = getPageMatrix(pageView, pageIndex);

			if (matrix == null)
				return false;

			Matrix reverseMatrix = new Matrix();
			matrix.invert(reverseMatrix);
			float[] pts = new float[]{pointF.x, pointF.y};
			reverseMatrix.mapPoints(pts);
			pointF.x = pts[0];
			pointF.y = pts[1];

			return true;
		}
		return false;
	}

	/**
	 * Looks at only one cached bitmap per call. It is reused when its size matches exactly; a
	 * mismatched one is recycled and a fresh bitmap is allocated. Returns null after OOM handling
	 * when allocation fails.
	 */
	protected Bitmap getTileBitmap(int pageIndex) {
		Point size = getTileSize(pageIndex);
		if (cachedBitmaps.size() > 0) {
			Bitmap bmp = cachedBitmaps.remove(0);
			if (!bmp.isRecycled()) {
				if (bmp.getWidth() == size.x && bmp.getHeight() == size.y) {
					return bmp;
				} else {
					bmp.recycle();
				}
			}
		}

		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.RGB_565);
		} catch (OutOfMemoryError error) {
			viewCtrl.doForOOM();
		}
		return bitmap;
	}

	/**
	 * Sets loading before queuing. The callback clears it only when the open fails or reports a
	 * non-zero error code, so after a successful open invalidateAll stays inert until
	 * closeDocument.
	 */
	protected void openFromUri(Uri uri, byte[] password, String cachePath, final ResultCallback<PDFDoc, Integer, Integer> callback) {
		loading = true;
		Task task = new OpenDocumentTask(this, uri, password, cachePath, new Task.CallBack() {
			@Override
			public void result(Task task) {
				OpenDocumentTask opend = (OpenDocumentTask) task;
				if (!opend.exeSuccess() || opend.errorCode() != 0) {
					loading = false;
				}
				xfaDoc = opend.getXfaDoc();
				xfaLoaded = opend.isXfaLoaded();
				if (null != callback) {
					callback.onResult(opend.exeSuccess(), opend.getDoc(), opend.errorCode(), opend.extErrorCode());
				}
			}
		});
		scheduler.enable();
		enqueue(task);
	}

	/**
	 * Clips the given rectangle to the page bounds, or returns the whole page rectangle when they do not overlap.
	 * @param pageIndex The page index.
	 * @param pageSize The rectangle to fit into the page.
	 *
	 * @return The corresponding PDF rectangle region.
	 */
	private RectF fitPageRect(int pageIndex, RectF pageSize) {
		// -1, the all-pages index, is clamped to page 0 so that page's size is used.
		if (pageIndex < 0) pageIndex = 0;
		PointF sizeF = viewCtrl.getPageSize(pageIndex);
		RectF rectF;
		RectF ret = new RectF(pageSize);
		try {
			// Page rotation plus view rotation, taken mod 4; quarter turns swap the page's width
			// and height before clipping.
			if (isRotated((viewCtrl.getDoc().getPage(pageIndex).getRotation() + viewCtrl.getViewRotation()) % 4)) {
				rectF = new RectF(0, sizeF.x, sizeF.y, 0);
				// intersectRect shrinks ret to the overlap; when there is no overlap the whole
				// page rectangle is used. After a PDFException ret stays an unclipped copy of the
				// input.
				ret = intersectRect(ret, rectF) ? ret : rectF;
			} else {
				rectF = new RectF(0, sizeF.y, sizeF.x, 0);
				ret = intersectRect(ret, rectF) ? ret : rectF;
			}
		} catch (PDFException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Build the display matrix that maps the given PDF rectangle to the view origin.
	 * @param pageIndex The page index.
	 * @param pageRect The PDF rectangle region.
	 *
	 * @return The corresponding display matrix.
	 */
	protected Matrix buildDisplayMatrix(int pageIndex, RectF pageRect) {
		int degree = viewCtrl.getViewStatus().rotation;
		// The output size is the page size times the fit zoom times the view's per-page scale,
		// with width and height swapped when the view is landscape.
		float factor = getZoomForPage(pageIndex, pageRect);
		float scale = viewCtrl.getPageScale(pageIndex);
		PDFDoc doc = viewCtrl.getDoc();

		try {
			PDFPage page = doc.getPage(pageIndex);
			// Returns null if the page cannot be parsed; any exception also leads to null.
			if (!ensureParsed(page)) return null;

			int right, bottom;
			if (isLandscape()) {
				right = (int) (page.getHeight() * factor * scale);
				bottom = (int) (page.getWidth() * factor * scale);
			} else {
				right = (int) (page.getWidth() * factor * scale);
				bottom = (int) (page.getHeight() * factor * scale);
			}

			// A first matrix built at the origin shows where pageRect's top-left lands. The second
			// call shifts by the negative of that point, so the rectangle's corner maps to view
			// (0,0); e.g. a corner landing at (100,250) gives offsets (-100,-250).
			Matrix2D displayMatrix = page.getDisplayMatrix(0, 0, right, bottom, degree);
			Matrix matrix = SDKUtil.toMatrix(displayMatrix);
			RectF clipBox = new RectF(pageRect);
			matrix.mapRect(clipBox);
			PointF offset = new PointF(clipBox.left, clipBox.top);

			displayMatrix = page.getDisplayMatrix((int) -offset.x, (int) -offset.y, right, bottom, degree);
			return SDKUtil.toMatrix(displayMatrix);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * When the pool is full the bitmap is neither kept nor recycled here.
	 */
	protected void cacheRecycledBitmap(Bitmap bitmap) {
		if (recycledBitmaps.size() < maxRecycledTiles) {
			recycledBitmaps.add(bitmap);
		}
	}

	protected void setDrawEnabled(boolean drawEnabled) {
		this.drawEnabled = drawEnabled;

	}

	/**
	 * PDF rectangles have top above bottom, so height() is negative and abs is taken. Example:
	 * (0,792,612,0) gives 612x792, or 792x612 when the combined rotation is 1 or 3. After a
	 * PDFException the result stays (0,0).
	 */
	protected PointF getPageSizeFromRect(int pageIndex, RectF pageRect) {
		PointF result = new PointF();
		if (pageIndex < 0) {
			pageIndex = 0;
		}
		try {
			if (isRotated((viewCtrl.getDoc().getPage(pageIndex).getRotation() + viewCtrl.getViewRotation()) % 4)) {
				result.y = Math.abs(pageRect.width());
				result.x = Math.abs(pageRect.height());
			} else {
				result.x = Math.abs(pageRect.width());
				result.y = Math.abs(pageRect.height());
			}
		} catch (PDFException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Follows the same loading-flag rules as openFromUri.
	 */
	protected void openFromUrl(String url, byte[] password, PDFViewCtrl.CacheOption co, PDFViewCtrl.HttpRequestProperties rp,
							   final ResultCallback<PDFDoc, Integer, Integer> callback) {
		loading = true;
		Task task = new OpenDocumentTask(this, url, password, co, rp, new Task.CallBack() {
			@Override
			public void result(Task task) {
				OpenDocumentTask opend = (OpenDocumentTask) task;
				if (!opend.exeSuccess() || opend.errorCode() != 0) {
					loading = false;
				}
				xfaDoc = opend.getXfaDoc();
				xfaLoaded = opend.isXfaLoaded();
				if (null != callback) {
					callback.onResult(opend.exeSuccess(), opend.getDoc(), opend.errorCode(), opend.extErrorCode());
				}
			}
		});

		scheduler.enable();
		enqueue(task);
	}

	protected void setXfaDoc(XFADoc xfaDoc) {
		this.xfaDoc = xfaDoc;
	}

	/**
	 * The callback marks the document unloaded, clears pageInfos and resets loading before
	 * reporting the result.
	 */
	protected void closeDocument(PDFDoc pdfDoc, final ResultCallback<PDFDoc, Integer, Integer> callback) {
		Task closeTask = new DocCloseTask(this, pdfDoc, new Task.CallBack() {
			@Override
			public void result(Task task) {
				DocCloseTask closeTask = (DocCloseTask) task;
				viewCtrl.getViewStatus().docLoaded = false;
				pageInfos.clear();
				loading = false;
				if (null != callback) {
					callback.onResult(closeTask.exeSuccess(), closeTask.getDoc(), closeTask.errorCode(), closeTask.extErrorCode());
				}
			}
		});
		// Pending tasks are canceled first; the scheduler is enabled only long enough to queue the
		// close task and then disabled.
		scheduler.cancelAll(true);
		scheduler.enable();
		enqueue(closeTask);
		scheduler.disable();
	}

	protected void setContinuous(boolean continuous) {
		continuousMode = continuous;
	}

	/**
	 * Queued with no callback, so the caller gets no result; the scheduler is disabled again right
	 * after queuing.
	 */
	protected void openXfaPackage(String path) {
		Task task = new XfaPackageTask(this, path, null);
		scheduler.enable();
		enqueue(task);
		scheduler.disable();
	}

	/**
	 * Reports the task's success, document and error codes through the callback.
	 */
	protected void saveAs(PDFDoc doc, String path, int flags, final ResultCallback<PDFDoc, Integer, Integer> callback) {
		Task task = new SaveAsTask(this, doc, path, flags, new Task.CallBack() {
			@Override
			public void result(Task task) {
				SaveAsTask saveAsTask = (SaveAsTask) task;
				if (null != callback) {
					callback.onResult(saveAsTask.exeSuccess(), saveAsTask.getDoc(), saveAsTask.errorCode(), saveAsTask.extErrorCode());
				}
			}
		});
		enqueue(task);
	}

	/**
	 * Loads page sizes one page at a time. It finds the first page from pageIndex on that has no
	 * pageInfos entry and queues one task, whose callback schedules the next page. Example: with 5
	 * pages and pages 0-2 cached, a task runs for page 3, then the chain continues from page 4.
	 */
	private void scheduleRefresh(int pageIndex, final long serial) {
		if (pageIndex < 0 || pageIndex >= viewCtrl.getPageCount()) {
			return;
		}

		int next = pageIndex;
		for (int i = pageIndex; i < viewCtrl.getPageCount(); i++) {
			if (pageInfos.get(i) == null) {
				next = i;
				break;
			} else {
				// Every page from pageIndex to the end already has an entry, so the chain ends
				// without queuing anything.
				if (i == viewCtrl.getPageCount() - 1) {
					return;
				}
			}
		}

		Task task = new PageSizeTask2(this, getDoc(), next, viewCtrl.getViewStatus().layoutMode, viewCtrl.getViewStatus().continuous, 0, 0, new Task.CallBack() {
			@Override
			public void result(Task task) {
				PageSizeTask2 pageSizeTask = (PageSizeTask2) task;
				// 10: out of memory
				if (task.errorCode() == 10) {
					viewCtrl.recoverForOOM();
					return;
				}

				// A different serial means invalidateAll started a newer chain, so this one stops
				// here.
				if (!viewCtrl.isDocumentOpened() || serial != docSerial || pageSizeTask.layoutMode != viewCtrl.getViewStatus().layoutMode) {
					return;
				}
				if (pageSizeTask.exeSuccess()) {
					pageInfos.append(pageSizeTask.pageIndex, new PageSizeInfo(pageSizeTask.layoutMode,true, pageSizeTask.pageSize, pageSizeTask.displaySize, pageSizeTask.matrix, null));
				}
				// The chain moves on even when this page's load failed, so one bad page does not
				// stall the rest.
				if (pageSizeTask.pageIndex < viewCtrl.getPageCount() - 1) {
					scheduleRefresh(pageSizeTask.pageIndex + 1, serial);
				}
			}
		});
		// Only the chained refresh tasks set priority 1; the other tasks queued here keep their
		// default priority.
		task.setPriority(1);
		enqueue(task);
	}

	/**
	 * In rectangle layouts the matrix comes from getPageRect and buildDisplayMatrix. Otherwise the
	 * output size is the view's measured page size or, before layout, fitSize times the match
	 * scale times the page scale. Example: fitSize 612x792, match 1.5, scale 2 gives 1836x2376.
	 */
	protected Matrix getPageMatrix(AbstractPageView pageView, int pageIndex) {
		if (layoutMode != -1) {
			RectF rectF = getPageRect(pageIndex);
			if (rectF != null) {
				return buildDisplayMatrix(pageIndex, rectF);
			}
			return null;
		}

		int displayRotation = viewCtrl.getViewStatus().rotation;

		float x, y;
		// The fallback covers a null view or a view not yet measured, and returns null when no
		// usable cached size exists.
		if (pageView == null || pageView.getPageWidth() <= 0 || pageView.getPageHeight() <= 0) {
			PageSizeInfo pageSizeInfo = pageInfos.get(pageIndex);
			if (pageSizeInfo == null)
				return null;

			if (pageSizeInfo.fitSize.x == 0 || pageSizeInfo.fitSize.y == 0)
				return null;

			float match = viewCtrl.getPageMatchScale(pageIndex, pageSizeInfo.fitSize.x, pageSizeInfo.fitSize.y);
			float scale = viewCtrl.getPageScale(pageIndex);
			x = (int) (pageSizeInfo.fitSize.x * match * scale);
			y = (int) (pageSizeInfo.fitSize.y * match * scale);
		} else {
			x = pageView.getPageWidth();
			y = pageView.getPageHeight();
		}
		Matrix2D displayMatrix;
		try {
			// XFA pages are used directly with no parse step; plain PDF pages must be parsed
			// first.
			if (isXfaLoaded()) {
				XFAPage pdfPage = xfaDoc.getPage(pageIndex);
				displayMatrix = pdfPage.getDisplayMatrix(0, 0, (int) x, (int) y, displayRotation);
			} else {
				PDFDoc pdfDoc = viewCtrl.getDoc();
				PDFPage pdfPage = pdfDoc.getPage(pageIndex);
				if (!ensureParsed(pdfPage)) return null;

				displayMatrix = pdfPage.getDisplayMatrix(0, 0, (int) x, (int) y, displayRotation);
			}
			return SDKUtil.toMatrix(displayMatrix);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Applies the page matrix to the rectangle in place; false means the mode does not apply or no
	 * matrix could be built.
	 */
	protected boolean convertPageRectToView(AbstractPageView pageView, int pageIndex, RectF rectF) {
		if (isSinglePageView()) {
			Matrix matrix = getPageMatrix(pageView, pageIndex);
			if (matrix == null)
				return false;

			matrix.mapRect(rectF);
			return true;
		}
		return false;
	}

	/**
	 * Forward mapping of a page point to view coordinates, written back into pointF.
	 */
	protected boolean convertPagePointToView(AbstractPageView pageView, int pageIndex, PointF pointF) {
		if (isSinglePageView()) {
			Matrix matrix = getPageMatrix(pageView, pageIndex);
			if (matrix == null)
				return false;

			float[] pts = new float[]{pointF.x, pointF.y};
			matrix.mapPoints(pts);
			pointF.x = pts[0];
			pointF.y = pts[1];

			return true;
		}
		return false;
	}

	/**
	 * Drives a progressive parse until resume leaves state 1. It returns false on state 0 or a
	 * PDFException; a null Progressive counts as finished.
	 */
	private boolean ensureParsed(PDFPage page) {
		try {
			if (!page.isParsed()) {
				Progressive progressive = page.startParse(0, null, false);
				if (progressive != null) {
					// 1: to be continued, 0: error
					int state = 1;
					while (state == 1) {
						state = progressive.resume();
					}

					progressive.delete();
					if (state == 0)
						return false;
				}
			}
		} catch (PDFException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The pool holds at most maxCachedBitmaps; extra bitmaps are dropped without being recycled.
	 */
	protected void cacheTileBitmap(Bitmap bitmap) {
		if (cachedBitmaps.size() < maxCachedBitmaps) {
			cachedBitmaps.add(bitmap);
		}
	}

	/**
	 * Every annotation is drawn when no UI extensions manager is attached.
	 */
	protected boolean shouldDrawAnnot(Annot annot) {
		if (null != viewCtrl.getUIExtensionsManager()) {
			return viewCtrl.getUIExtensionsManager().shouldViewCtrlDraw(annot);
		}

		return true;
	}

	/**
	 * With -1, the shared rectangle is clipped to every page and pageInfos and the page extremes
	 * are rebuilt from scratch. With a page index, its rectangle is stored and the extremes are
	 * reset only when the map is empty, so they keep growing across per-page calls. The sizeF
	 * argument is always overwritten, and the method always returns true.
	 */
	protected boolean layoutPages(int pageIndex, RectF rectF, PointF sizeF) {
		if (pageIndex == -1) {
			allPagesMode = true;
			allPagesRect.set(rectF);
			pageInfos.clear();
			pageRectMap.clear();
			widestPage.set(0,0);
			tallestPage.set(0,0);
			for (int i = 0; i < viewCtrl.getPageCount(); i++) {
				RectF pageRect = fitPageRect(i, allPagesRect);
				sizeF = getPageSizeFromRect(i, pageRect);
				pageInfos.append(i, new PageSizeInfo(viewCtrl.getPageLayoutMode(),true, sizeF, sizeF, null, null));
				if (sizeF.x > widestPage.x) widestPage.set(sizeF);
				if (sizeF.y > tallestPage.y) tallestPage.set(sizeF);
			}
		} else {
			allPagesMode = false;
			if (pageRectMap.isEmpty()) {
				widestPage.set(0, 0);
				tallestPage.set(0, 0);
			}
			pageRectMap.put(pageIndex, rectF);
			sizeF = getPageSizeFromRect(pageIndex, rectF);
			// put and append both replace an existing key; in mode 2 put is used because pages may
			// arrive out of order.
			if (layoutMode == 2){
				pageInfos.put(pageIndex, new PageSizeInfo(viewCtrl.getPageLayoutMode(),true, sizeF, sizeF, null, null));
			} else {
				pageInfos.append(pageIndex, new PageSizeInfo(viewCtrl.getPageLayoutMode(),true, sizeF, sizeF, null, null));
			}
			if (sizeF.x > widestPage.x) widestPage.set(sizeF);
			if (sizeF.y > tallestPage.y) tallestPage.set(sizeF);
		}
		return true;
	}

	/**
	 * Returns the fit zoom for one page in the current zoom mode. In continuous mode the page's
	 * own size is replaced by the widest or tallest page, so every page shares one zoom. Layouts
	 * other than 1 fit against half of the container width after one page gap is removed; e.g.
	 * width 1000, gap 20, page width 480 gives 980 / 2 / 480 = 1.0208.
	 */
	protected float getZoomForPage(int pageIndex, RectF rectF) {
		PointF pageSize = getPageSizeFromRect(pageIndex, rectF);
		int pageLayoutMode = viewCtrl.getViewStatus().layoutMode;
		int mode = viewCtrl.getViewStatus().zoomMode;

		// Zoom modes: 1 fit width, 2 fit height, 3 fit page.
		if (viewCtrl.getViewStatus().continuous) {
			if (mode == 1) {
				pageSize.set(widestPage);
			} else if (mode == 2) {
				pageSize.set(tallestPage);
			} else if (mode == 3) {
				// Each extreme page's fit ratio is computed, and the page with the smaller ratio
				// (the one that limits the zoom more) is the one used.
				float widthRatio = 0;
				float heightRatio = 0;
				if (pageLayoutMode == 1) {
					widthRatio = Math.min(viewCtrl.getPageContainer().getWidth() / widestPage.x, viewCtrl.getPageContainer().getHeight() / widestPage.y);
					heightRatio = Math.min(viewCtrl.getPageContainer().getWidth() / tallestPage.x, viewCtrl.getPageContainer().getHeight() / tallestPage.y);
				} else {
					widthRatio = Math.min((viewCtrl.getPageContainer().getWidth() - viewCtrl.getPageContainer().getPageGap()) / 2.0f / widestPage.x, viewCtrl.getPageContainer().getHeight() / widestPage.y);
					heightRatio = Math.min((viewCtrl.getPageContainer().getWidth() - viewCtrl.getPageContainer().getPageGap()) / 2.0f / tallestPage.x, viewCtrl.getPageContainer().getHeight() / tallestPage.y);
				}
				if (widthRatio < heightRatio) {
					pageSize.set(widestPage);
				} else {
					pageSize.set(tallestPage);
				}
			}
		}

		float zoom = 0;
		float width = pageSize.x;
		float height = pageSize.y;
		if (pageLayoutMode == 1) {
			if (mode == 1) {
				zoom = viewCtrl.getPageContainer().getWidth() / width;
			} else if (mode == 2) {
				zoom = viewCtrl.getPageContainer().getHeight() / height;
			} else {
				zoom = Math.min(viewCtrl.getPageContainer().getWidth() / width, viewCtrl.getPageContainer().getHeight() / height);
			}
		} else {
			if (mode == 1) {
				zoom = (viewCtrl.getPageContainer().getWidth() - viewCtrl.getPageContainer().getPageGap()) / 2.0f / width;
			} else if (mode == 2) {
				zoom = viewCtrl.getPageContainer().getHeight() / height;
			} else {
				zoom = Math.min((viewCtrl.getPageContainer().getWidth() - viewCtrl.getPageContainer().getPageGap()) / 2.0f / width, viewCtrl.getPageContainer().getHeight() / height);
			}
		}
		return zoom;
	}

	/**
	 * Quarter-turn values 1 and 3 are the rotations that swap width and height.
	 */
	protected boolean isRotated(int r) {
		return r == 1 || r == 3;
	}

	/**
	 * Works on PDF-orientation rectangles (top > bottom). Strict comparisons mean rectangles that
	 * only touch at an edge do not overlap. result is clipped in place only when they overlap,
	 * e.g. (0,800,700,0) against (0,792,612,0) becomes (0,792,612,0).
	 */
	private boolean intersectRect(RectF result, RectF rectF) {
		if (!(result.left < rectF.right && rectF.left < result.right)) {
			return false;
		}
		if (!(result.top > rectF.bottom && rectF.top > result.bottom)) {
			return false;
		}
		if (result.left < rectF.left) {
			result.left = rectF.left;
		}
		if (result.top > rectF.top) {
			result.top = rectF.top;
		}
		if (result.right > rectF.right) {
			result.right = rectF.right;
		}
		if (result.bottom < rectF.bottom) {
			result.bottom = rectF.bottom;
		}
		return true;
	}

	/**
	 * Returns the stored rectangle, or null after queuing a bounds task that uses layoutMode as
	 * its bbox type. The callback hands the bounds to viewCtrl.setCropRect and scrolls the view if
	 * it still shows that page.
	 */
	protected RectF requestCropRect(final int pageIndex, final AbstractPageView pageView) {
		RectF rectF = getPageRect(pageIndex);
		if (rectF == null) {
			ContentBoundsTask task = new ContentBoundsTask(this, getDoc(), pageIndex, layoutMode, new Task.CallBack() {
				@Override
				public void result(Task task) {
					ContentBoundsTask boundsTask = (ContentBoundsTask) task;
					// 10: out of memory
					if (boundsTask.errorCode() == 10) {
						viewCtrl.recoverForOOM();
						return;
					}
					if (!boundsTask.exeSuccess() || boundsTask.isCanceled()) {
						return;
					}
					if (viewCtrl.isDocumentOpened()) {
						viewCtrl.setCropRect(boundsTask.pageIndex, boundsTask.bbox);
						if (pageView.getPageIndex() == boundsTask.pageIndex) {
							PointF size = getPageSizeFromRect(boundsTask.pageIndex, boundsTask.bbox);
							pageView.setPageSize(boundsTask.pageIndex, size, size);
						}
					}
				}
			});
			enqueue(task);
		}
		return rectF;
	}

	protected void refreshPage(int bboxType) {
		if (!viewCtrl.isDocumentOpened()) {
			return;
		}
		// A new serial makes callbacks from an earlier crop chain stop before this chain starts at
		// page 0.
		renderSerial++;
		long serial = renderSerial;
		scheduleCropRefresh(0, bboxType, serial);
	}

	/**
	 * Skips pages that already have a rectangle in pageRectMap and loads bounds for the next one,
	 * then chains to the following page. Unlike scheduleRefresh, a stale serial or closed document
	 * stops the chain itself.
	 */
	private void scheduleCropRefresh(int pageIndex, final int bboxType, final long serial) {
		if (pageIndex < 0 || pageIndex >= viewCtrl.getPageCount()) {
			return;
		}
		int loadIndex = pageIndex;
		for (int i = pageIndex; i < viewCtrl.getPageCount(); i++) {
			if (pageRectMap.get(i) == null) {
				loadIndex = i;
				break;
			} else {
				if (i == viewCtrl.getPageCount() - 1) {
					return;
				}
			}
		}
		ContentBoundsTask task = new ContentBoundsTask(this, getDoc(), loadIndex, bboxType, new Task.CallBack() {
			@Override
			public void result(Task task) {
				ContentBoundsTask boundsTask = (ContentBoundsTask) task;
				// 10: out of memory
				if (task.errorCode() == 10) {
					viewCtrl.recoverForOOM();
					return;
				}
				if (viewCtrl.isDocumentOpened() && serial == renderSerial) {
					if (boundsTask.exeSuccess()) {
						viewCtrl.setCropRect(boundsTask.pageIndex, boundsTask.bbox);
					}
					if (boundsTask.pageIndex < viewCtrl.getPageCount() - 1) {
						scheduleCropRefresh(boundsTask.pageIndex + 1, bboxType, serial);
					}
				}
			}
		});
		task.setPriority(1);
		enqueue(task);
	}

	/**
	 * Runs only for per-page layout mode 2; otherwise the maps are left as they are. The listed
	 * rectangles are dropped, each other one moves down by the pages removed before it, and
	 * pageInfos is rebuilt from them.
	 */
	protected void removePages(int[] pageIndexes) {
		if (layoutMode == 2 && !allPagesMode) {
			for (int i = 0; i < pageIndexes.length; i++) {
				pageRectMap.remove(pageIndexes[i]);
			}
			HashMap<Integer,RectF> tempRectMap = new HashMap<>(pageRectMap);
			pageRectMap.clear();
			pageInfos.clear();
			Object[] keys = tempRectMap.keySet().toArray();
			// Integer keys sort numerically, because HashMap order is undefined; e.g. after
			// removing 1 and 3 from 0..4, the old pages 0, 2 and 4 become 0, 1 and 2.
			Arrays.sort(keys);
			for (Object key : keys) {
				int index = (Integer) key;
				for (int removed : pageIndexes) {
					if (removed < (Integer) key) index--;
				}
				pageRectMap.put(index, tempRectMap.get(key));
				PointF size = getPageSizeFromRect(index, tempRectMap.get(key));
				pageInfos.append(index, new PageSizeInfo(viewCtrl.getPageLayoutMode(), true, size, size, null, null));
			}
		}
	}

	/**
	 * Only pageRectMap is swapped; pageInfos keeps the old sizes. A missing entry turns into a
	 * null mapping at the other index.
	 */
	protected void swapPages(int firstIndex, int secondIndex) {
		if (layoutMode == 2 && !allPagesMode) {
			RectF rectF = pageRectMap.get(secondIndex);
			pageRectMap.put(secondIndex, pageRectMap.get(firstIndex));
			pageRectMap.put(firstIndex, rectF);
		}
	}

	/**
	 * Only for per-page layout mode 2. addCount is the sum of the values at odd positions, e.g.
	 * [a,2,b,3] adds 5 pages. The existing rectangles from startIndex on shift up by addCount. New
	 * rectangles then fill slots from startIndex on.
	 */
	protected void insertPages(int startIndex, int[] arrayPages) {
		if(layoutMode == 2 && !allPagesMode){
			RectF rectF;
			int addCount = 0;
			for(int i = 1; i < arrayPages.length; i += 2){
				addCount += arrayPages[i];
			}
			if (startIndex <= 0) {
				startIndex = 0;
			}
			// Clamped so the new entries end on the last page; e.g. 10 pages, 3 added and
			// startIndex 9 fill slots 7, 8 and 9.
			if (startIndex > viewCtrl.getPageCount() - addCount)
				startIndex = viewCtrl.getPageCount() - addCount;
			// The rectangles from startIndex on shift up by addCount, with their sizes.
			HashMap<Integer,RectF> tempRectMap = new HashMap<>(pageRectMap);
			pageRectMap.clear();
			pageInfos.clear();
			for(int i : tempRectMap.keySet()){
				int index = i < startIndex ? i : i + addCount;
				pageRectMap.put(index, tempRectMap.get(i));
				PointF size = getPageSizeFromRect(index,tempRectMap.get(i));
				pageInfos.append(index,new PageSizeInfo(viewCtrl.getPageLayoutMode(), true, size, size,null,null));
			}
			tempRectMap.clear();
			for(int i = 0; i < addCount; i++){
				rectF =  new RectF();
				try{
					// The size comes from the inserted document page; on PDFException the default
					// annotation page size is used.
					PageBasicInfo pageBasicInfo = viewCtrl.getDoc().getPageBasicInfo(startIndex);
					rectF.set(0, pageBasicInfo.getHeight(), pageBasicInfo.getWidth(), 0);
				}catch (PDFException e) {
					rectF.set(0,AnnotStyle.defaultPageHeight,AnnotStyle.defaultPageWidth,0);
				}
				pageRectMap.put(startIndex, rectF);
				PointF size = getPageSizeFromRect(startIndex,rectF);
				pageInfos.append(startIndex, new PageSizeInfo(viewCtrl.getPageLayoutMode(), true, size, size,null,null));
				startIndex++;
			}
		}
	}

	protected void setListener(ViewStateListener listener) {
		this.listener = listener;
	}

	protected void setAppProviderCallback(AppProviderCallback apc) {
		appProviderCallback = apc;
		Library.registerXFAAppProviderCallback(apc);
	}

	/**
	 * Returns null for a null or non-XFA document. Otherwise it loads an XFADoc progressively,
	 * rethrowing every PDFException except error 19, which clears xfaLoaded and returns null. It
	 * also returns null on load state 0, and sets xfaLoaded from getType() == 0; the xfaDoc field
	 * itself is not assigned here.
	 */
	protected XFADoc createXfaDoc(PDFDoc doc) throws PDFException {
		XFADoc xfaDoc = null;
		if (doc != null && doc.isXFA()) {
			if (appProviderCallback == null) {
				appProviderCallback = new AppProviderImpl();
				Library.registerXFAAppProviderCallback(appProviderCallback);
			}

			xfaDoc = new XFADoc(doc);
			// 1: to be continued, 0: error
			int state = 1;
			try {
				Progressive progressive = xfaDoc.startLoad(null);
				while (state == 1) {
					state = progressive.resume();
				}
			} catch (PDFException e) {
				if (e.getLastError() == 19) {
					xfaLoaded = false;
					return null;
				}
				throw e;
			}
			if (state == 0) {
				return null;
			}
			xfaLoaded = xfaDoc.getType() == 0;
		}

		return xfaDoc;
	}

	/**
	 * Ready means non-null, non-empty and of type 0.
	 */
	protected boolean isXfaReady(XFADoc xfaDocument) throws PDFException {
		return xfaDocument != null && !xfaDocument.isEmpty() && xfaDocument.getType() == 0;
	}

	protected void setRenderHandler(RmsManager handler) {
		renderHandler = handler;
	}

	/**
	 * What the RMS manager tells of a protected file it opened.
	 */
	protected void setProtectionInfo(String info) {
		protectionInfo = info;
	}

	protected void setContentInfo(String info) {
		contentInfo = info;
	}

	/**
	 * Forwards to the render callback only when both a handler and its callback are present;
	 * otherwise nothing happens.
	 */
	protected void renderPage(PDFPage page, Renderer render, Matrix2D displayMatrix) {
		if (null != renderHandler) {
			RenderCallback renderCallback = renderHandler.getRenderCallback();
			if (null != renderCallback)
				renderCallback.onPageRender(page, render, displayMatrix);
		}
	}

	protected void notifyRender(String uuid, int action) {
		if (null != renderHandler) {
			renderHandler.handleEvent(uuid, action);
		}
	}

	/**
	 * Resets the extremes and scans pages in [begin, end). In layout -1 the basic page info is
	 * used, swapped when the view is landscape, with the default size on error. Otherwise cached
	 * sizes are used with per-page rotation. The first missing cache entry or a PDFException ends
	 * the scan and keeps the extremes found so far.
	 */
	protected void updateDocPageSizes(PDFDoc doc, int beginPageIndex, int endPageIndex) {
		try {
			widestPage.set(0,0);
			tallestPage.set(0,0);
			PointF pageSizeF = new PointF();
			for (int i = beginPageIndex; i < endPageIndex; i++) {
				if (layoutMode == -1) {
					PageBasicInfo pageBasicInfo = null;
					try {
						pageBasicInfo = doc.getPageBasicInfo(i);
						if (isLandscape()) {
							pageSizeF.set(pageBasicInfo.getHeight(), pageBasicInfo.getWidth());
						} else {
							pageSizeF.set(pageBasicInfo.getWidth(), pageBasicInfo.getHeight());
						}
					} catch (PDFException e) {
						if (isLandscape()) {
							pageSizeF.set(AnnotStyle.defaultPageHeight, AnnotStyle.defaultPageWidth);
						} else {
							pageSizeF.set(AnnotStyle.defaultPageWidth, AnnotStyle.defaultPageHeight);
						}
					}
				} else {
					if (pageInfos.get(i) == null) {
						return;
					} else if (isRotated((viewCtrl.getDoc().getPage(i).getRotation() + viewCtrl.getViewRotation()) % 4)) {
						pageSizeF.set(pageInfos.get(i).pageSize.y, pageInfos.get(i).pageSize.x);
					} else {
						pageSizeF.set(pageInfos.get(i).pageSize);
					}
				}
				if (pageSizeF.x > widestPage.x) {
					widestPage.set(pageSizeF);
				}
				if (pageSizeF.y > tallestPage.y) {
					tallestPage.set(pageSizeF);
				}
			}
		} catch (PDFException e) {
		}
	}

	/**
	 * The XFA variant swaps cached sizes by view orientation alone, not by per-page rotation; it
	 * also stops at the first missing entry or exception.
	 */
	protected void updateXfaPageSizes(XFADoc doc, int beginPageIndex, int endPageIndex) {
		try {
			PointF pageSizeF = new PointF();
			widestPage.set(0,0);
			tallestPage.set(0,0);
			XFAPage pdfPage = null;
			for (int i = beginPageIndex; i < endPageIndex; i++) {
				if (layoutMode == -1){
					pdfPage = doc.getPage(i);
					if (isLandscape()) {
						pageSizeF.set(pdfPage.getHeight(), pdfPage.getWidth());
					} else {
						pageSizeF.set(pdfPage.getWidth(), pdfPage.getHeight());
					}
				}else{
					if (pageInfos.get(i) == null){
						return;
					} else if (isLandscape()){
						pageSizeF.set(pageInfos.get(i).pageSize.y, pageInfos.get(i).pageSize.x);
					} else {
						pageSizeF.set(pageInfos.get(i).pageSize);
					}
				}
				if (pageSizeF.x > widestPage.x) {
					widestPage.set(pageSizeF);
				}
				if(pageSizeF.y > tallestPage.y) {
					tallestPage.set(pageSizeF);
				}
			}
		} catch (PDFException e) {
		}
	}

	/**
	 * Queues a single render task that covers every page from 0 to the page count.
	 */
	protected void layoutAllPages() {
		Task pageRenderTask = new PageRenderTask(this, 0, viewCtrl.getPageCount(), null);
		enqueue(pageRenderTask);
	}
}
