/*
 * Checks the controller's two bitmap pools on a one-page 612 x 792 document. Recycled 512-pixel
 * tiles come back from obtainBitmap up to a screen's worth. Page bitmaps come back from
 * getTileBitmap only at the exact page size. doForOOM recycles what the pools hold but leaves
 * bitmaps already handed out alone.
 */
package com.zaltero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BitmapPoolTest {
    private PDFViewCtrl viewCtrl;
    private PageRenderController controller;

    @Before
    public void setUp() throws Exception {
        viewCtrl = TestSupport.newViewCtrl();
        TestSupport.open(viewCtrl, TestSupport.file(TestSupport.bytes(TestSupport.document(new float[][]{{612, 792}}, null))), null);
        TestSupport.idle(viewCtrl);
        controller = viewCtrl.controller;
        // Empties the pools that opening and drawing filled, so each test counts only its own
        // bitmaps.
        controller.recycleAllBitmaps();
    }

    @Test
    public void recycledTilesAreReusedUpToTheScreensTileCount() {
        List<Bitmap> tiles = new ArrayList<>();
        // Thirteen tiles go in, but only twelve come back before obtainBitmap makes a new
        // 512-pixel one.
        for (int i = 0; i < 13; i++) {
            tiles.add(Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565));
            controller.cacheRecycledBitmap(tiles.get(i));
        }
        // 1080x1920 is covered by 3 x 4 tiles.
        for (int i = 0; i < 12; i++) {
            assertSame(tiles.get(i), controller.obtainBitmap());
        }
        Bitmap fresh = controller.obtainBitmap();
        assertFalse(tiles.contains(fresh));
        assertEquals(512, fresh.getWidth());
    }

    @Test
    public void pageBitmapsAreReusedOnlyAtTheExactSize() {
        Bitmap page = controller.getTileBitmap(0);
        // The page is fitted to the 1080 width: 792 × 1080/612 = 1397.6, truncated to 1397.
        assertEquals(1080, page.getWidth());
        assertEquals(1397, page.getHeight());
        controller.cacheTileBitmap(page);
        assertSame(page, controller.getTileBitmap(0));

        Bitmap other = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
        // A bitmap of the wrong size is recycled when cached and is never handed back.
        controller.cacheTileBitmap(other);
        assertNotSame(other, controller.getTileBitmap(0));
        assertTrue(other.isRecycled());
    }

    @Test
    public void recycleAllRecyclesWhatThePoolsHold() {
        Bitmap tile = controller.obtainBitmap();
        Bitmap page = controller.getTileBitmap(0);
        Bitmap handedOut = controller.obtainBitmap();
        controller.cacheRecycledBitmap(tile);
        controller.cacheTileBitmap(page);
        // After this, tile and page have been recycled, while handedOut, which was never cached,
        // is still usable.
        viewCtrl.doForOOM();
        assertTrue(tile.isRecycled());
        assertTrue(page.isRecycled());
        assertFalse(handedOut.isRecycled());
        assertNotSame(tile, controller.obtainBitmap());
    }
}
