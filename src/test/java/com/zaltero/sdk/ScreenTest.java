/*
 * Renders a two-page document in a 1080x1920 PDFViewCtrl under Robolectric's native graphics and
 * checks layout, tile caches and pixels. Each test goes through drawn, which waits for the render
 * tasks and then paints the whole view into a bitmap. The test then reads geometry and tile caches
 * from the PageRenderView of a page and tests pixels with dark. Pages stack vertically with a
 * 10-pixel gap, so page 1 starts at y 1407, and the light gray row at y 1402 lies between them.
 */
package com.zaltero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Two 612x792 pages with a black box at (100..200, 100..150) in PDF space, shown in a 1080x1920
 * view: fit page gives scale 1080 / 612, so the box is at x 176..353, y 1133..1221 of page 0.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {
    private PDFViewCtrl viewCtrl;

    @Before
    public void setUp() throws Exception {
        viewCtrl = TestSupport.newViewCtrl();
        TestSupport.open(viewCtrl, TestSupport.file(TestSupport.bytes(TestSupport.document(new float[][]{{612, 792}, {612, 792}}, TestSupport.BOX))), null);
    }

    /**
     * Waiting until the controller has no current task first lets the tiles finish rendering
     * before the view is painted.
     */
    static Bitmap drawn(PDFViewCtrl viewCtrl) {
        TestSupport.idle(viewCtrl);
        Bitmap bitmap = Bitmap.createBitmap(viewCtrl.getWidth(), viewCtrl.getHeight(), Bitmap.Config.ARGB_8888);
        viewCtrl.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A pixel counts as part of the box when every channel is below 60, which also accepts
     * near-black pixels.
     */
    static boolean dark(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        return Color.red(c) < 60 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    private PageRenderView page(int index) {
        return (PageRenderView) viewCtrl.getPageContainer().getPageView(index);
    }

    @Test
    public void drawsTheTilesWithTheContentWhereItMaps() {
        Bitmap bitmap = drawn(viewCtrl);
        // 792 × 1080 / 612 ≈ 1397.6, kept as 1397 for the page height.
        assertEquals(new Rect(0, 0, 1080, 1397), page(0).pageBounds);
        assertEquals(9, page(0).bitmapCache.size());
        assertTrue(dark(bitmap, 260, 1177));
        assertEquals(Color.WHITE, bitmap.getPixel(500, 500));
        assertEquals(Color.WHITE, bitmap.getPixel(500, 1600));
        // (260, 1177) lies inside the box, and (500, 1402) lies in the gap between page 0, which
        // ends at 1397, and page 1, which starts at 1407.
        assertEquals(Color.LTGRAY, bitmap.getPixel(500, 1402));
    }

    @Test
    public void scrollMovesThePagesAndRendersWhatComesIntoView() {
        drawn(viewCtrl);
        viewCtrl.scrollBy(0, 1000);
        Bitmap bitmap = drawn(viewCtrl);
        // Scrolling by 1000 is clamped to the end of the content: 2 × 1397 + 10 − 1920 = 884, so
        // page 0 sits at -884.
        assertEquals(-(2 * 1397 + 10 - 1920), page(0).getPageTop());
        viewCtrl.scrollTo(0, 800);
        bitmap = drawn(viewCtrl);
        assertEquals(-800, page(0).getPageTop());
        // With only the part of page 0 below y 800 in view, its cache holds six tiles instead of
        // nine.
        assertEquals(6, page(0).bitmapCache.size());
        assertTrue(dark(bitmap, 260, 1177 - 800));
        // Page 1's box sits at 1407 + 1177 in content space, shifted up 800 on screen.
        assertTrue(dark(bitmap, 260, 1407 - 800 + 1177));
    }

    @Test
    public void touchDragsScroll() {
        View container = viewCtrl.getPageContainer();
        container.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 500, 1000, 0));
        container.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 480, 700, 0));
        // Dragging from y 1000 to 700 scrolls down by 300, and the 20-pixel sideways move does not
        // shift the page.
        assertEquals(-300, page(0).getPageTop());
        assertEquals(0, page(0).getPageLeft());
    }

    @Test
    public void zoomDrawsTheOldTilesScaledThenRendersAnew() {
        drawn(viewCtrl);
        viewCtrl.setZoom(2f);
        assertEquals(2160, page(0).getPageWidth());
        // Right after setZoom, the nine old tiles are kept as fallbacks until new ones render.
        assertEquals(9, fallbackTiles(page(0)));
        viewCtrl.scrollTo(0, 2000);
        Bitmap bitmap = drawn(viewCtrl);
        assertEquals(0, fallbackTiles(page(0)));
        // At zoom 2 the box spans x 353..706 and y 2265..2441 of the page; scrolled by 2000 that
        // is y 265..441, so (530, 354) is inside and (300, 354) lies left of it.
        assertTrue(dark(bitmap, 530, 354));
        assertFalse(dark(bitmap, 300, 354));
        assertEquals(2f, viewCtrl.getPageScale(0), 0f);
    }

    @Test
    public void rotationTurnsThePage() {
        viewCtrl.rotateView(1);
        Bitmap bitmap = drawn(viewCtrl);
        // A quarter turn lays the page 792 wide: 612 × 1080 / 792 ≈ 834.5, kept as 834.
        assertEquals(new Rect(0, 0, 1080, 834), page(0).pageBounds);
        // PDF point (x, y) lands at about (y, x) × 1080 / 792, so the box covers x 136..205 and y
        // 136..273.
        assertTrue(dark(bitmap, 170, 204));
        assertFalse(dark(bitmap, 170, 1000 - 204));
    }

    @Test
    public void aPageWithItsOwnRotationIsLaidTurned() throws Exception {
        org.apache.pdfbox.pdmodel.PDDocument document = TestSupport.document(new float[][]{{612, 792}}, (content, index) -> {
            content.addRect(100, 100, 100, 100);
            content.fill();
        });
        document.getPage(0).setRotation(90);
        TestSupport.open(viewCtrl, TestSupport.file(TestSupport.bytes(document)), null);
        Bitmap bitmap = drawn(viewCtrl);
        assertEquals(new Rect(0, 0, 1080, 834), page(0).pageBounds);
        // The 100 by 100 box maps to about 136..273 on both axes, so points just past 273 stay
        // light.
        assertTrue(dark(bitmap, 140, 140) && dark(bitmap, 268, 268));
        assertFalse(dark(bitmap, 290, 204) || dark(bitmap, 204, 290));
        PointF point = new PointF(200, 100);
        // PDF (200, 100) maps to x = 100 × 1080 / 792 ≈ 136.4 and y = 200 × 834 / 612 ≈ 272.5,
        // with the coordinates swapped by the turn.
        assertTrue(viewCtrl.convertPdfPtToPageViewPt(point, 0));
        assertEquals(136.4f, point.x, 0.1f);
        assertEquals(272.5f, point.y, 0.1f);

        // A further quarter turn makes 180 degrees in all, so the page is upright at 1080 by 1397
        // and the box moves to x 727..903, y 176..353.
        viewCtrl.rotateView(1);
        bitmap = drawn(viewCtrl);
        assertEquals(new Rect(0, 0, 1080, 1397), page(0).pageBounds);
        assertTrue(dark(bitmap, 815, 265));
    }

    @Test
    public void zoomModeAndTwoPagesARow() {
        viewCtrl.setZoomMode(2);
        Bitmap bitmap = drawn(viewCtrl);
        // Page height 1920 means a scale of 1920 / 792 ≈ 2.42, which puts the box at x 242..485, y
        // 1556..1677.
        assertEquals(1920, page(0).getPageHeight());
        assertTrue(dark(bitmap, 360, 1640));
        viewCtrl.setPageLayoutMode(4);
        drawn(viewCtrl);
        assertEquals(1920, page(0).getPageHeight());

        viewCtrl.setZoomMode(3);
        viewCtrl.setPageLayoutMode(3);
        bitmap = drawn(viewCtrl);
        // Page 1 at left 545 fits two 535-wide pages with a 10-pixel gap; at scale 535 / 612, page
        // 1's box spans x 632..720 and y 561..605.
        assertEquals(545, page(1).getPageLeft());
        assertTrue(dark(bitmap, 676, 583));
    }

    @Test
    public void autoScrollingRendersPreviewsOnly() {
        drawn(viewCtrl);
        // Page 1 is only partly in view and caches six tiles.
        assertEquals(6, page(1).bitmapCache.size());
        viewCtrl.setAutoScrolling(true);
        viewCtrl.scrollBy(0, 800);
        drawn(viewCtrl);
        // While auto-scrolling, the newly shown part of page 1 gets no new tiles; turning it off
        // renders the rest, nine in all.
        assertEquals(6, page(1).bitmapCache.size());
        viewCtrl.setAutoScrolling(false);
        drawn(viewCtrl);
        assertEquals(9, page(1).bitmapCache.size());
    }

    @Test
    public void autoScrollingOffAfterANewLayoutDrawsThePages() {
        // The rotation lays the pages out again during auto-scrolling, and turning auto-scrolling
        // off afterwards must still render them.
        viewCtrl.setAutoScrolling(true);
        viewCtrl.rotateView(1);
        viewCtrl.setAutoScrolling(false);
        assertTrue(dark(drawn(viewCtrl), 170, 204));
    }

    @Test
    public void conversionsMapAPagePointToTheViewAndBack() {
        drawn(viewCtrl);
        viewCtrl.scrollBy(0, 100);
        // Width and height scale separately because the page height was rounded to 1397.
        float sx = 1080f / 612, sy = 1397f / 792;
        PointF point = new PointF(150, 125);
        // PDF y 125 flips to 792 − 125 = 667 from the page top before scaling.
        assertTrue(viewCtrl.convertPdfPtToPageViewPt(point, 0));
        assertEquals(150 * sx, point.x, 0.01f);
        assertEquals(667 * sy, point.y, 0.01f);
        assertTrue(viewCtrl.convertPageViewPtToDisplayViewPt(point, 0));
        // Display coordinates subtract the 100-pixel scroll, and the reverse conversions give back
        // (150, 125).
        assertEquals(667 * sy - 100, point.y, 0.01f);
        assertTrue(viewCtrl.convertDisplayViewPtToPageViewPt(point, 0));
        assertTrue(viewCtrl.convertPageViewPtToPdfPt(point, 0));
        assertEquals(150f, point.x, 0.01f);
        assertEquals(125f, point.y, 0.01f);

        // PDF y grows upward, so top 150 and bottom 100 become top 642 and bottom 692 in page
        // view, and the round trip restores the original order.
        RectF rect = new RectF(100, 150, 200, 100);
        assertTrue(viewCtrl.convertPdfRectToPageViewRect(rect, 0));
        assertEquals(round(new RectF(100 * sx, 642 * sy, 200 * sx, 692 * sy)), round(rect));
        assertTrue(viewCtrl.convertPageViewRectToDisplayViewRect(rect, 0));
        assertTrue(viewCtrl.convertDisplayViewRectToPageViewRect(rect, 0));
        assertTrue(viewCtrl.convertPageViewRectToPdfRect(rect, 0));
        assertEquals(new RectF(100, 150, 200, 100).toShortString(), round(rect));

        viewCtrl.setPageLayoutMode(2);
        assertFalse(viewCtrl.convertPdfPtToPageViewPt(point, 0));
    }

    /**
     * Reading the private map by reflection lets the test see fallbacks; a missing field fails the
     * test.
     */
    private static int fallbackTiles(PageRenderView page) {
        try {
            java.lang.reflect.Field field = PageRenderView.class.getDeclaredField("fallbackTiles");
            field.setAccessible(true);
            return ((ObjectMap<?, ?>) field.get(page)).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Rounding each edge to one decimal keeps float noise out of the string comparison.
     */
    private static String round(RectF rect) {
        return new RectF(Math.round(rect.left * 10) / 10f, Math.round(rect.top * 10) / 10f,
                Math.round(rect.right * 10) / 10f, Math.round(rect.bottom * 10) / 10f).toShortString();
    }

    @Test
    public void aViewIsShownAsAPageAfterTheLastPage() {
        View view = new View(viewCtrl.getContext());
        view.setBackgroundColor(Color.BLUE);
        viewCtrl.addPageView(view);
        // Two pages with their gaps take 2 × 1407 = 2814 pixels, so scrolling to 2714 leaves the
        // added view's top 100 pixels down.
        viewCtrl.scrollBy(0, 2 * 1407 - 100);
        Bitmap bitmap = drawn(viewCtrl);
        assertEquals(100, view.getTop());
        assertEquals(view.getWidth(), view.getMeasuredWidth());
        assertEquals(view.getHeight(), view.getMeasuredHeight());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(Color.BLUE, bitmap.getPixel(500, 200));
    }

    /**
     * The manager has no focused annotation, asks draws whether the control may paint each
     * annotation, and passes page drawing to onDraw.
     */
    private static UIExtensionsManager extensions(java.util.function.Predicate<com.zaltero.sdk.pdf.annots.Annot> draws, PDFViewCtrl.DrawEventListener onDraw) {
        return new UIExtensionsManager() {
            @Override
            public com.zaltero.sdk.pdf.annots.Annot getFocusAnnot() {
                return null;
            }

            @Override
            public boolean shouldViewCtrlDraw(com.zaltero.sdk.pdf.annots.Annot annot) {
                return draws.test(annot);
            }

            @Override
            public void onDraw(int pageIndex, Canvas canvas) {
                onDraw.onDraw(pageIndex, canvas);
            }
        };
    }

    @Test
    public void annotationsThatTheExtensionsRefuseAreNotDrawn() throws Exception {
        org.apache.pdfbox.pdmodel.PDDocument document = TestSupport.document(new float[][]{{612, 792}}, null);
        org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare square = new org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare();
        square.setRectangle(new org.apache.pdfbox.pdmodel.common.PDRectangle(100, 100, 100, 50));
        square.setInteriorColor(new org.apache.pdfbox.pdmodel.graphics.color.PDColor(new float[]{0, 0, 0}, org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB.INSTANCE));
        square.constructAppearances(document);
        document.getPage(0).getAnnotations().add(square);
        File file = TestSupport.file(TestSupport.bytes(document));
        List<String> asked = new ArrayList<>();
        // ArrayList.add always returns true, so the negated predicate refuses every annotation
        // while recording its subtype.
        viewCtrl.setUIExtensionsManager(extensions(annot -> !asked.add(annot.getSubtype()), (pageIndex, canvas) -> {
        }));
        TestSupport.open(viewCtrl, file, null);
        // The square has the same rectangle as BOX, so (260, 1177) is dark only if the control
        // paints the annotation.
        assertFalse(dark(drawn(viewCtrl), 260, 1177));
        assertTrue(asked.contains("Square"));
        viewCtrl.setUIExtensionsManager(null);
        TestSupport.open(viewCtrl, file, null);
        assertTrue(dark(drawn(viewCtrl), 260, 1177));
    }

    @Test
    public void extensionsAndListenersDrawOnEachPage() {
        List<Integer> drawnPages = new ArrayList<>();
        viewCtrl.registerDrawEventListener((pageIndex, canvas) -> drawnPages.add(pageIndex));
        List<String> extension = new ArrayList<>();
        viewCtrl.setUIExtensionsManager(extensions(annot -> true, (pageIndex, canvas) -> {
            extension.add("page " + pageIndex);
            canvas.drawColor(Color.RED);
        }));
        Bitmap bitmap = drawn(viewCtrl);
        // Listeners and the extensions manager are each called once per page, in page order.
        assertEquals(List.of(0, 1), drawnPages);
        assertEquals(List.of("page 0", "page 1"), extension);
        // The red fill reaches (500, 500) on page 0 but not the gap row at y 1402, which stays
        // light gray.
        assertEquals(Color.RED, bitmap.getPixel(500, 500));
        assertEquals(Color.LTGRAY, bitmap.getPixel(500, 1402));
    }
}
