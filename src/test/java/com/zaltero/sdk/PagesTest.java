/*
 * Checks how the controller sizes pages and how page edits keep those sizes in step, by reading
 * fitSize from the page infos and the rectangles from getPageRect. It covers measuring every page
 * and measuring again after a rotation, reflow sized by text, crop to each page's content, and
 * insert, remove and swap under crop. The tests also cover refused edits. The view is 1080 wide,
 * so a fitted page's height is its PDF height × 1080 / width. Rectangles are in PDF space with top
 * above bottom, as RectF(left, top, right, bottom).
 */
package com.zaltero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zaltero.sdk.pdf.PDFDoc;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Page sizes, reflow, crop and page edits. Page i of the test documents has a black box at
 * (100..200, 100..150) in PDF space unless said otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest {
    private static final float[][] SIZES = {{612, 792}, {400, 300}, {842, 595}};
    private final PDFViewCtrl viewCtrl = TestSupport.newViewCtrl();

    private PageRenderController controller() {
        return viewCtrl.controller;
    }

    private void open(float[][] sizes, TestSupport.PageDrawer drawer) throws Exception {
        TestSupport.open(viewCtrl, TestSupport.file(TestSupport.bytes(TestSupport.document(sizes, drawer))), null);
    }

    private PointF size(int index) {
        return controller().getPageInfos().get(index).fitSize;
    }

    @Test
    public void sizeChainMeasuresEveryPage() throws Exception {
        open(SIZES, null);
        controller().clearPageInfos();
        controller().invalidateAll();
        controller().invalidateAll();
        TestSupport.idle(viewCtrl);
        assertEquals(3, controller().docSerial);
        for (int i = 0; i < SIZES.length; i++) {
            // With no crop or reflow, each page measures at its PDF size.
            assertEquals(new PointF(SIZES[i][0], SIZES[i][1]), size(i));
        }
        AbstractPageView page = viewCtrl.getPageContainer().getPageView(1);
        assertEquals(new PointF(400, 300), controller().resolvePageSize(1, page));

        viewCtrl.rotateView(1);
        // Rotating drops the page's resolved size until it has been measured again.
        assertNull(controller().resolvePageSize(1, page));
        TestSupport.idle(viewCtrl);
        assertEquals(new PointF(300, 400), size(1));
        // With the view turned a quarter, page 0 (792 x 612) is widest and page 2 (595 x 842)
        // tallest.
        assertEquals(new PointF(792, 612), controller().getWidestPage());
        assertEquals(new PointF(595, 842), controller().getTallestPage());
        // The rotated 300 x 400 page fitted to 1080 wide is 1080 × 400/300 = 1440 high.
        assertEquals(1080 * 400 / 300, page.getPageHeight());
    }

    private static TestSupport.PageDrawer text(int lines) {
        return (content, index) -> {
            content.beginText();
            content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 6);
            content.newLineAtOffset(50, 740);
            // Page 0 gets the given number of lines and every other page gets 100, in 6-point
            // Helvetica 7 points apart.
            for (int i = 0; i < (index == 0 ? lines : 100); i++) {
                content.showText("Reflowed words of line " + i + " run on and on, and on and on, past the width of the view");
                content.newLineAtOffset(0, -7);
            }
            content.endText();
        };
    }

    @Test
    public void reflowSizesThePageByItsText() throws Exception {
        open(new float[][]{{612, 792}, {612, 792}}, text(5));
        viewCtrl.setPageLayoutMode(2);
        viewCtrl.setReflowMode(1);
        TestSupport.idle(viewCtrl);
        // Five short lines fit one screen, so the page takes the whole reflow scope of a 1080 x
        // 1920 view: 1060 x 1880.
        assertEquals(1060f, size(0).x, 0f);
        assertEquals(1880f, size(0).y, 0f);
        // One hundred lines run past one screen, so the second page is taller.
        assertTrue(size(1).y > 1880f);

        viewCtrl.setZoomMode(1);
        Bitmap bitmap = ScreenTest.drawn(viewCtrl);
        int dark = 0;
        // Samples every other pixel of the top 300 rows and looks for reflowed text drawn there.
        for (int x = 0; x < 1080; x += 2) {
            for (int y = 0; y < 300; y += 2) {
                dark += ScreenTest.dark(bitmap, x, y) ? 1 : 0;
            }
        }
        assertTrue(dark > 100);
    }

    @Test
    public void aPageWhoseTextCantBeReadIsNotSizedInReflow() throws Exception {
        PDDocument document = TestSupport.document(new float[][]{{612, 792}, {612, 792}}, text(5));
        COSDictionary font = new COSDictionary();
        font.setItem(COSName.TYPE, COSName.FONT);
        // A bare Type0 font with no further entries replaces each font of page 0.
        font.setItem(COSName.SUBTYPE, COSName.TYPE0);
        COSDictionary fonts = document.getPage(0).getResources().getCOSObject().getCOSDictionary(COSName.FONT);
        for (COSName name : fonts.keySet()) {
            fonts.setItem(name, font);
        }
        TestSupport.open(viewCtrl, TestSupport.file(TestSupport.bytes(document)), null);
        viewCtrl.setPageLayoutMode(2);
        TestSupport.idle(viewCtrl);
        // The page whose text can't be read has no page info in reflow, while the next page is
        // still sized, and drawing goes on without it.
        assertNull(controller().getPageInfos().get(0));
        assertTrue(size(1).y > 1880f);
        ScreenTest.drawn(viewCtrl);
    }

    @Test
    public void cropShowsEachPageCutToItsContent() throws Exception {
        open(new float[][]{{612, 792}, {612, 792}}, (content, index) -> {
            if (index == 0) {
                TestSupport.BOX.draw(content, index);
            }
        });
        viewCtrl.setCropMode(0);
        TestSupport.idle(viewCtrl);
        // Crop mode 0 takes each page's content bounds; here that is the black box, 100 wide and
        // 50 high.
        assertEquals(new RectF(100, 150, 200, 100), controller().getPageRect(0));
        // The empty page failed its bounds and keeps its whole size.
        assertNull(controller().getPageRect(1));
        assertEquals(new PointF(612, 792), size(1));

        Bitmap bitmap = ScreenTest.drawn(viewCtrl);
        AbstractPageView page = viewCtrl.getPageContainer().getPageView(0);
        assertEquals(1080, page.getPageWidth());
        // The box scaled to 1080 wide is 10.8 times its size: 1080 x 540.
        assertEquals(540, page.getPageHeight());
        assertTrue(ScreenTest.dark(bitmap, 30, 30));
        // Near-opposite corners are both dark, so the box fills the page view.
        assertTrue(ScreenTest.dark(bitmap, 1050, 510));
        PointF point = new PointF(150, 125);
        assertTrue(viewCtrl.convertPdfPtToPageViewPt(point, 0));
        assertEquals(540, point.x, 1f);
        // The box's centre (150, 125) lands at the middle of the 1080 x 540 view.
        assertEquals(270, point.y, 1f);

        viewCtrl.setCropRect(-1, new RectF(0, 792, 306, 396));
        TestSupport.idle(viewCtrl);
        // After setCropRect with index -1, page 1 measures at that rectangle's 306 x 396.
        assertEquals(new PointF(306, 396), size(1));

        viewCtrl.setCropMode(-1);
        TestSupport.idle(viewCtrl);
        // Leaving crop mode brings back the full fitted height and the whole page as the
        // rectangle.
        assertEquals(1397, page.getPageHeight());
        assertEquals(new RectF(0, 792, 612, 0), controller().getPageRect(0));
    }

    @Test
    public void pageEditsUnderCropKeepEachPagesRectangle() throws Exception {
        open(SIZES, TestSupport.BOX);
        viewCtrl.setCropMode(0);
        TestSupport.idle(viewCtrl);
        for (int i = 0; i < 3; i++) {
            // Each page's rectangle is set to the whole page, so the later checks can match
            // rectangle and size.
            viewCtrl.setCropRect(i, new RectF(0, SIZES[i][1], SIZES[i][0], 0));
        }
        File other = TestSupport.file(TestSupport.bytes(TestSupport.document(new float[][]{{200, 100}, {300, 500}}, null)));
        PDFDoc src = new PDFDoc(other.getPath());
        assertEquals(0, src.load(null));

        // Pairs of source start and count: the first insert puts 200 x 100 at the front, the
        // second puts 300 x 500 at the end.
        assertTrue(viewCtrl.insertPages(0, src, new int[]{0, 1}));
        assertTrue(viewCtrl.insertPages(4, src, new int[]{1, 1}));
        TestSupport.idle(viewCtrl);
        float[][] expected = {{200, 100}, {612, 792}, {400, 300}, {842, 595}, {300, 500}};
        assertEquals(5, viewCtrl.getPageCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("page " + i, new RectF(0, expected[i][1], expected[i][0], 0), controller().getPageRect(i));
            assertEquals("page " + i, new PointF(expected[i][0], expected[i][1]), size(i));
            assertEquals("page " + i, new PointF(expected[i][0], expected[i][1]), viewCtrl.getPageSize(i));
        }

        assertTrue(viewCtrl.insertPages(2, src, new int[]{1, 1}));
        // The page inserted at 2 gets its own whole-page rectangle, and the 400 x 300 page moves
        // to 3 with its rectangle.
        assertEquals(new RectF(0, 500, 300, 0), controller().getPageRect(2));
        assertEquals(new RectF(0, 300, 400, 0), controller().getPageRect(3));

        // Removes indices 0 and 2, leaving 612 x 792, 400 x 300, 842 x 595, 300 x 500; the swap
        // then exchanges the first and third.
        assertTrue(viewCtrl.removePages(new int[]{0, 2}));
        assertTrue(viewCtrl.swapPages(0, 2));
        TestSupport.idle(viewCtrl);
        float[][] after = {{842, 595}, {400, 300}, {612, 792}, {300, 500}};
        assertEquals(4, viewCtrl.getPageCount());
        for (int i = 0; i < after.length; i++) {
            assertEquals("page " + i, new RectF(0, after[i][1], after[i][0], 0), controller().getPageRect(i));
            assertEquals("page " + i, new PointF(after[i][0], after[i][1]), viewCtrl.getPageSize(i));
            assertEquals("page " + i, new PointF(after[i][0], after[i][1]), size(i));
        }
        assertEquals(4, viewCtrl.getPageContainer().getPageView(3).getPageIndex() + 1);
        // The last page view follows the new page count and shows a page.
        assertFalse(viewCtrl.getPageContainer().getPageView(3).isBlank());
    }

    @Test
    public void refusedEditsLeaveTheDocumentAndTheViewAsTheyWere() throws Exception {
        open(SIZES, null);
        PDFDoc src = new PDFDoc(TestSupport.bytes(TestSupport.document(new float[][]{{200, 100}, {300, 500}}, null)));
        assertEquals(0, src.load(null));

        assertFalse(viewCtrl.swapPages(0, 99));
        assertFalse(viewCtrl.removePages(new int[]{-1, 1}));
        // A source start of 5 is past the source's two pages, so the whole insert is refused,
        // including its valid first pair.
        assertFalse(viewCtrl.insertPages(0, src, new int[]{0, 1, 5, 1}));
        assertEquals(3, viewCtrl.getDoc().getPageCount());
        for (int i = 0; i < SIZES.length; i++) {
            assertEquals("page " + i, new PointF(SIZES[i][0], SIZES[i][1]), viewCtrl.getPageSize(i));
        }
        assertNull(viewCtrl.getPageContainer().getPageView(3));
    }

    @Test
    public void editsUnderCropKeepTheGapOfAPageWithoutARectangle() throws Exception {
        open(SIZES, (content, index) -> {
            if (index != 1) {
                TestSupport.BOX.draw(content, index);
            }
        });
        viewCtrl.setCropMode(0);
        TestSupport.idle(viewCtrl);
        assertNull(controller().getPageRect(1));
        PDFDoc src = new PDFDoc(TestSupport.bytes(TestSupport.document(new float[][]{{200, 100}}, null)));
        assertEquals(0, src.load(null));
        // box is the content bounds of a page with the black box; added is the whole 200 x 100
        // inserted page.
        RectF box = new RectF(100, 150, 200, 100), added = new RectF(0, 100, 200, 0);

        // The inserted page takes index 3 with its whole-page rectangle, and the pages before it
        // keep theirs.
        assertTrue(viewCtrl.insertPages(3, src, new int[]{0, 1}));
        assertEquals(box, controller().getPageRect(2));
        assertEquals(added, controller().getPageRect(3));
        assertTrue(viewCtrl.removePages(new int[]{0}));
        TestSupport.idle(viewCtrl);
        // The page without a rectangle moves to index 0 and still has none, while the others shift
        // down with theirs.
        assertNull(controller().getPageRect(0));
        assertEquals(box, controller().getPageRect(1));
        assertEquals(added, controller().getPageRect(2));
    }
}
