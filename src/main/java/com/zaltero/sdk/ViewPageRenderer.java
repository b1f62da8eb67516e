/*
 * Presents an Android View as a page inside the page layout. The page size is the view's measured
 * size, falling back to the control's size, and the scale is always 1. layoutPage measures the
 * view, and setBounds lays it out at the page rectangle and makes it visible.
 */
package com.zaltero.sdk;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

class ViewPageRenderer extends AbstractPageView {
	View view = null;
	int viewWidth = 0;
	int viewHeight = 0;

	protected ViewPageRenderer(PDFViewCtrl viewCtrl, PageRenderController controller, PageLayoutView pageView, View view) {
		super(viewCtrl, controller, pageView);
		if (view != null) {
			this.view = view;
			// getWidth and getHeight return 0 until the view has been laid out, so the control's
			// size is used in that case.
			viewWidth = view.getWidth();
			if (viewWidth == 0)
				viewWidth = viewCtrl.getWidth();
			viewHeight = view.getHeight();
			if (viewHeight == 0)
				viewHeight = viewCtrl.getHeight();
		}
	}

	@Override
	protected void onBegin() {
	}

	@Override
	protected void onAttach() {
	}

	@Override
	protected void onDetach() {
	}

	@Override
	protected void onEnd() {
		// When blank is already set, the current scale and scaled size are kept; otherwise they
		// are reset to scale 1 and to a scaled size equal to the view size.
		if (blank)
			return;
		zoomScale = computeScale();
		scaledSize = computeScaledSize();
		scaleFactor = 1f;
	}

	@Override
	protected void setPageSize(int pageIndex, PointF pageSize, PointF displaySize) {
		blank = false;
		this.pageSize.set(pageSize);
		this.displaySize.set(displaySize);
		zoomScale = computeScale();
		scaledSize = computeScaledSize();
		scaleFactor = 1f;
	}

	@Override
	protected void drawContent(Canvas canvas) {
	}

	@Override
	protected float computeScale() {
		return 1;
	}

	@Override
	protected Point computeCenter() {
		return null;
	}

	@Override
	protected Point computeScaledSize() {
		// The scaled size is the view's own width and height, whatever the page size.
		return new Point(viewWidth, viewHeight);
	}

	@Override
	public int getPageHeight() {
		return viewHeight;
	}

	@Override
	public int getPageWidth() {
		return viewWidth;
	}

	@Override
	protected void layoutPage(int w, int h) {
		// pageBounds is resized only when the size changed or the page was not yet laid out; the
		// first call also marks it laid out.
		if ((!laidOut || pageBounds.width() != w || pageBounds.height() != h)) {
			pageBounds.right = pageBounds.left + w;
			pageBounds.bottom = pageBounds.top + h;
			scaleFactor = 1;
			if (!laidOut)
				laidOut = true;
		}
		if (view == null)
			return;
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
	}

	@Override
	protected void setBounds(int left, int top, int right, int bottom, boolean force, boolean bAnim,
			Renderer2.LayoutListener l) {
		pageBounds.set(left, top, right, bottom);
		// While blank is set, only pageBounds is updated and the view is not laid out; force,
		// bAnim and the listener are not used.
		if (blank)
			return;

		if (view != null) {
			if (view.getVisibility() == View.INVISIBLE)
				view.setVisibility(View.VISIBLE);
			view.layout(left, top, right, bottom);
			return;
		}
	}
}
