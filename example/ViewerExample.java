/*
 * Drives the viewer under Robolectric without a device. It builds an Activity, then measures and
 * lays out the view by hand so the view has a size before any document arrives. It starts an
 * asynchronous open and pumps the main looper itself, because nothing else runs queued work in the
 * test. Only after the open callback has fired and the controller has no current task does it read
 * page sizes and draw the view into a bitmap.
 */
package com.zaltero.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Shows a PDF in a 1080x1920 PDFViewCtrl in an Activity, prints its pages and writes what the
 * view draws to target/example.png. Run by: mvn -q -Pexample test -Dpdf=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp")
public class ViewerExample {
    /**
     * Idles the main looper in 10 ms steps until the callback has set done[0] and the controller
     * reports no current task, or until 60 seconds pass. On timeout it returns silently, and the
     * caller's isDocumentOpened check decides what follows.
     */
    private static void waitFor(PDFViewCtrl viewCtrl, boolean[] done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while ((!done[0] || viewCtrl.controller.getCurrentTask() != null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void show() throws Exception {
        String pdf = System.getProperty("pdf");
        // A value starting with $ is rejected like a missing one, so an unsubstituted property
        // reference such as ${pdf} fails here instead of as a missing file.
        if (pdf == null || pdf.isEmpty() || pdf.startsWith("$")) {
            throw new IllegalArgumentException("give the PDF with -Dpdf=FILE");
        }
        ActivityController<Activity> activityController = Robolectric.buildActivity(Activity.class);
        activityController.get().setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        Activity activity = activityController.setup().get();
        PDFViewCtrl viewCtrl = new PDFViewCtrl(activity);
        activity.setContentView(viewCtrl);
        // The explicit measure and layout give the view its 1080x1920 size at once;
        // PageLayoutView's layoutPages returns early while its width or height is zero.
        viewCtrl.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        viewCtrl.layout(0, 0, 1080, 1920);

        // A one-element array lets the lambda set the flag that waitFor polls.
        boolean[] done = new boolean[1];
        viewCtrl.openDoc(new File(pdf).getAbsolutePath(), null, (success, doc, error, extError) -> {
            done[0] = true;
            if (!success) {
                System.out.println("could not open " + pdf + ": error " + error);
            }
        });
        waitFor(viewCtrl, done);
        // The open failed or timed out; in the failure case the callback has already printed the
        // error code.
        if (!viewCtrl.isDocumentOpened()) {
            return;
        }
        System.out.println(pdf + ": " + viewCtrl.getPageCount() + " pages");
        for (int i = 0; i < viewCtrl.getPageCount(); i++) {
            PointF size = viewCtrl.getPageSize(i);
            System.out.println("page " + (i + 1) + ": " + size.x + " x " + size.y);
        }

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Draws the whole view tree, so the image shows the pages at scroll 0,0 as laid out after
        // the open.
        viewCtrl.draw(new Canvas(bitmap));
        File png = new File("target/example.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png.getPath());
    }
}
