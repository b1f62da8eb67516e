/*
 * Runs the document jobs of PDFViewCtrl against real files made with PDFBox: open by path or
 * bytes, close and save. Each job reports through a TestSupport.Result awaited on the view. The
 * tests pin the error codes: 1 for a file that can't be read or written, 2 for one that isn't a
 * PDF, and 3 for a wrong or missing password. Saved files are reopened in a fresh view to check
 * their pages and encryption.
 */
package com.zaltero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.zaltero.sdk.pdf.PDFDoc;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {
    private static final float[][] SIZES = {{612, 792}, {400, 300}, {842, 595}};

    private static File threePages() throws Exception {
        return TestSupport.file(TestSupport.bytes(TestSupport.document(SIZES, TestSupport.BOX)));
    }

    @Test
    public void opensByPathWithPagesAndExtremes() throws Exception {
        PDFViewCtrl viewCtrl = TestSupport.newViewCtrl();
        TestSupport.Result result = TestSupport.open(viewCtrl, threePages(), null);
        assertTrue(result.success);
        assertEquals(0, result.error);
        assertEquals(3, result.doc.getPageCount());
        assertEquals(3, viewCtrl.getPageCount());
        assertTrue(viewCtrl.isDocumentOpened());
        // Widest and tallest are whole pages from the three sizes: the 842 x 595 page is widest
        // and the 612 x 792 page tallest.
        assertEquals(new PointF(842, 595), viewCtrl.controller.getWidestPage());
        assertEquals(new PointF(612, 792), viewCtrl.controller.getTallestPage());
    }

    @Test
    public void openFailuresHaveTheirOwnCodes() throws Exception {
        PDDocument document = TestSupport.document(SIZES, null);
        document.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
        File encrypted = TestSupport.file(TestSupport.bytes(document));
        PDFViewCtrl viewCtrl = TestSupport.newViewCtrl();

        assertTrue(TestSupport.open(viewCtrl, encrypted, "secret").success);
        TestSupport.Result wrong = TestSupport.open(viewCtrl, encrypted, "guess");
        assertFalse(wrong.success);
        assertEquals(3, wrong.error);
        // A failed open hands no document back.
        assertNull(wrong.doc);
        assertEquals(3, TestSupport.open(viewCtrl, encrypted, null).error);
        assertEquals(1, TestSupport.open(viewCtrl, new File(encrypted.getPath() + ".missing"), null).error);
        // Bytes that aren't a PDF fail with 2, while a path with no file behind it fails with 1.
        assertEquals(2, TestSupport.open(viewCtrl, TestSupport.file("not a pdf".getBytes()), null).error);
    }

    @Test
    public void opensFromBytes() throws Exception {
        PDFViewCtrl viewCtrl = TestSupport.newViewCtrl();
        TestSupport.Result result = new TestSupport.Result();
        viewCtrl.openDoc(TestSupport.bytes(TestSupport.document(SIZES, null)), null, result);
        TestSupport.await(result, viewCtrl);
        assertTrue(result.success);
        assertEquals(3, result.doc.getPageCount());
        // Page sizes are in PDF units, so page 1 keeps its 400 x 300.
        assertEquals(new PointF(400, 300), viewCtrl.getPageSize(1));
    }

    @Test
    public void closeDeletesTheDocumentAndEmptiesTheView() throws Exception {
        PDFViewCtrl viewCtrl = TestSupport.newViewCtrl();
        PDFDoc doc = TestSupport.open(viewCtrl, threePages(), null).doc;
        // Waits until all three pages are measured, so the empty list below shows that closing
        // cleared them.
        TestSupport.waitFor(() -> viewCtrl.controller.getPageInfos().size() == 3);

        TestSupport.Result closed = new TestSupport.Result();
        viewCtrl.closeDoc(closed);
        TestSupport.await(closed, viewCtrl);
        assertTrue(closed.success);
        // Closing deletes the engine's document, which then reads as empty.
        assertTrue(doc.isEmpty());
        assertFalse(viewCtrl.isDocumentOpened());
        assertEquals(0, viewCtrl.controller.getPageInfos().size());
        assertNull(viewCtrl.getPageContainer().getPageView(0));
    }

    @Test
    public void savedFileOpensWithTheSamePages() throws Exception {
        PDFViewCtrl viewCtrl = TestSupport.newViewCtrl();
        TestSupport.open(viewCtrl, threePages(), null);
        File saved = File.createTempFile("saved", ".pdf");
        TestSupport.Result result = new TestSupport.Result();
        viewCtrl.saveDoc(saved.getPath(), 0, result);
        TestSupport.await(result, viewCtrl);
        assertTrue(result.success);

        PDFViewCtrl other = TestSupport.newViewCtrl();
        TestSupport.open(other, saved, null);
        assertEquals(3, other.getPageCount());
        // The last page keeps its landscape size through the save.
        assertEquals(new PointF(842, 595), other.getPageSize(2));
    }

    @Test
    public void encryptedDocumentSavesWithItsPasswords() throws Exception {
        PDDocument document = TestSupport.document(SIZES, TestSupport.BOX);
        StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "secret", new AccessPermission());
        policy.setEncryptionKeyLength(128);
        document.protect(policy);
        File encrypted = TestSupport.file(TestSupport.bytes(document));
        // Either the user password or the owner password opens the file, and the copy saved from
        // either reopens with that same password.
        for (String password : new String[]{"secret", "owner"}) {
            PDFViewCtrl viewCtrl = TestSupport.newViewCtrl();
            TestSupport.open(viewCtrl, encrypted, password);
            File saved = File.createTempFile("saved", ".pdf");
            TestSupport.Result result = new TestSupport.Result();
            viewCtrl.saveDoc(saved.getPath(), 0, result);
            assertTrue(TestSupport.await(result, viewCtrl).success);
            assertEquals(3, TestSupport.open(TestSupport.newViewCtrl(), saved, password).doc.getPageCount());
            // The saved copy still asks for a password.
            assertEquals(3, TestSupport.open(TestSupport.newViewCtrl(), saved, null).error);
        }
    }

    @Test
    public void saveToAPlaceThatCantBeWrittenFailsWithAFileError() throws Exception {
        PDFViewCtrl viewCtrl = TestSupport.newViewCtrl();
        TestSupport.open(viewCtrl, threePages(), null);
        TestSupport.Result result = new TestSupport.Result();
        // threePages() is a regular file, so a path beneath it can't be created and the save fails
        // with 1.
        viewCtrl.saveDoc(new File(threePages(), "saved.pdf").getPath(), 0, result);
        TestSupport.await(result, viewCtrl);
        assertFalse(result.success);
        assertEquals(1, result.error);
    }
}
