/*
 * Builds test PDFs with PDFBox, creates a PDFViewCtrl sized 1080x1920 in a Robolectric activity,
 * and waits for asynchronous work by idling the main looper until a condition holds. open passes a
 * Result as the callback and goes through await. await first waits for the callback, then for the
 * controller to have no current task.
 */
package com.zaltero.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.zaltero.sdk.pdf.PDFDoc;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * PDFs made with PDFBox, a PDFViewCtrl in an Activity, and waiting on the main looper.
 */
final class TestSupport {
    /**
     * What a ResultCallback was given.
     */
    static final class Result implements ResultCallback<PDFDoc, Integer, Integer> {
        boolean done, success;
        PDFDoc doc;
        int error;

        @Override
        public void onResult(boolean success, PDFDoc doc, Integer error, Integer extError) {
            this.success = success;
            this.doc = doc;
            this.error = error;
            // done is set last, after the other fields, because it is the flag that waitFor polls.
            done = true;
        }
    }

    interface PageDrawer {
        void draw(PDPageContentStream content, int pageIndex) throws IOException;
    }

    private TestSupport() {
    }

    /**
     * A PDF with a page of each size, {width, height}, each with a black box.
     */
    static PDDocument document(float[][] sizes, PageDrawer drawer) throws IOException {
        PDDocument document = new PDDocument();
        for (int i = 0; i < sizes.length; i++) {
            PDPage page = new PDPage(new PDRectangle(sizes[i][0], sizes[i][1]));
            document.addPage(page);
            // A null drawer leaves the pages blank.
            if (drawer != null) {
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    drawer.draw(content, i);
                }
            }
        }
        return document;
    }

    /**
     * Each page has a black box from (100, 100) to (200, 150) in PDF space.
     */
    static final PageDrawer BOX = (content, index) -> {
        content.addRect(100, 100, 100, 50);
        content.fill();
    };

    static byte[] bytes(PDDocument document) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.save(out);
        // The document is closed after saving, so callers must not use it again.
        document.close();
        return out.toByteArray();
    }

    static File file(byte[] bytes) throws IOException {
        File file = File.createTempFile("doc", ".pdf");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return file;
    }

    static PDFViewCtrl newViewCtrl() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PDFViewCtrl viewCtrl = new PDFViewCtrl(activity);
        // Exact 1080x1920 measure and layout give the view the size that the pixel numbers in
        // ScreenTest assume.
        viewCtrl.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        viewCtrl.layout(0, 0, 1080, 1920);
        return viewCtrl;
    }

    static void waitFor(BooleanSupplier condition) {
        // After 20 seconds the assertion below fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper between checks runs callbacks posted to it, and the 5 ms
            // sleep gives background tasks time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for the callback, then for every task queued after it.
     */
    static Result await(Result result, PDFViewCtrl viewCtrl) {
        waitFor(() -> result.done);
        idle(viewCtrl);
        return result;
    }

    static void idle(PDFViewCtrl viewCtrl) {
        waitFor(() -> viewCtrl.controller.getCurrentTask() == null);
    }

    static Result open(PDFViewCtrl viewCtrl, File file, String password) {
        Result result = new Result();
        // A null password stays null; otherwise its bytes in the platform default charset are
        // passed.
        viewCtrl.openDoc(file.getPath(), password == null ? null : password.getBytes(), result);
        return await(result, viewCtrl);
    }
}
