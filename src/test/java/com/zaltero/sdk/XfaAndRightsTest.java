/*
 * Tests, under Robolectric, how the view control opens XFA forms and rights-managed PDFs that
 * PDFBox builds in memory. xfa makes a form whose only XFA content is an empty xdp element, and
 * withTrailerEntry splices one dictionary entry into a saved PDF's trailer text. Each test opens
 * files through TestSupport with the viewCtrl field, then checks the outcome, the provider held by
 * Library, and the controller's XFA document and render handler. Library keeps the provider in a
 * static field that outlives each test instance, so the tests that check it first pass null to
 * setAppProviderCallback.
 */
package com.zaltero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.net.Uri;

import com.zaltero.sdk.addon.xfa.AppProviderCallback;
import com.zaltero.sdk.addon.xfa.XFADoc;
import com.zaltero.sdk.common.Library;
import com.zaltero.sdk.rms.RmsManager;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XfaAndRightsTest {
    /**
     * Two pages, first 612 by 792, second 300 by 400, so the tests can tell page 1 and the widest
     * page apart by size.
     */
    private static final float[][] SIZES = {{612, 792}, {300, 400}};
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own view control.
     */
    private final PDFViewCtrl viewCtrl = TestSupport.newViewCtrl();

    /**
     * An AcroForm with an XFA stream: with no field the form is dynamic, with one it is static.
     */
    private static File xfa(boolean dynamic) throws Exception {
        PDDocument document = TestSupport.document(SIZES, null);
        PDAcroForm form = new PDAcroForm(document);
        document.getDocumentCatalog().setAcroForm(form);
        COSStream xdp = document.getDocument().createCOSStream();
        try (OutputStream out = xdp.createOutputStream()) {
            out.write("<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"/>".getBytes(StandardCharsets.UTF_8));
        }
        // PDFBox's hasXFA looks for this /XFA entry in the AcroForm dictionary; the XFADoc stub
        // refuses to load without it.
        form.getCOSObject().setItem(COSName.XFA, xdp);
        // PDFBox's xfaIsDynamic is true only while the form has no fields, and the XFADoc stub
        // turns that into type 0 (dynamic) or 1 (static).
        if (!dynamic) {
            PDTextField field = new PDTextField(form);
            field.setPartialName("name");
            form.getFields().add(field);
        }
        return TestSupport.file(TestSupport.bytes(document));
    }

    /**
     * A plain PDF whose trailer gets the given entry.
     */
    private static File withTrailerEntry(String entry) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDDocument document = TestSupport.document(SIZES, null);
        // Without compression the writer emits a classic "trailer" keyword instead of a
        // cross-reference stream, which the text splice below needs.
        document.save(out, CompressParameters.NO_COMPRESSION);
        document.close();
        // ISO-8859-1 maps each byte to one char and back unchanged, so binary stream data survives
        // the string round trip.
        String pdf = out.toString(StandardCharsets.ISO_8859_1);
        assertTrue(pdf.contains("trailer\n<<"));
        // The trailer follows the cross-reference table, so growing it shifts no object offsets
        // and the file still parses.
        return TestSupport.file(pdf.replace("trailer\n<<", "trailer\n<< " + entry).getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void dynamicXfaOpensWithTheXfaPagesAndRegistersTheProviderOnce() throws Exception {
        viewCtrl.setAppProviderCallback(null);
        TestSupport.Result result = TestSupport.open(viewCtrl, xfa(true), null);
        assertTrue(result.success);
        assertTrue(viewCtrl.controller.isXfaLoaded());
        // The XFADoc stub serves the PDF's own pages, so count and sizes come straight from SIZES.
        assertEquals(2, viewCtrl.getPageCount());
        assertEquals(new PointF(300, 400), viewCtrl.getPageSize(1));
        assertEquals(new PointF(612, 792), viewCtrl.controller.getWidestPage());
        AppProviderCallback provider = Library.getXFAAppProviderCallback();
        assertTrue(provider instanceof AppProviderImpl);

        // Reopening must keep the provider registered by the first open, not register a new one.
        TestSupport.open(viewCtrl, xfa(true), null);
        assertSame(provider, Library.getXFAAppProviderCallback());

        // A provider set explicitly replaces the registered one at once and survives later opens.
        AppProviderImpl other = new AppProviderImpl();
        viewCtrl.setAppProviderCallback(other);
        assertSame(other, Library.getXFAAppProviderCallback());
        TestSupport.open(viewCtrl, xfa(true), null);
        assertSame(other, Library.getXFAAppProviderCallback());
    }

    @Test
    public void staticXfaOpensAsAPlainPdf() throws Exception {
        assertTrue(TestSupport.open(viewCtrl, xfa(false), null).success);
        // With one field the form is static, so it loads as an ordinary PDF and no XFA document is
        // loaded.
        assertFalse(viewCtrl.controller.isXfaLoaded());
        assertEquals(2, viewCtrl.getPageCount());
    }

    @Test
    public void theProviderAnswersAsTheEngineCallsIt() throws Exception {
        viewCtrl.setAppProviderCallback(null);
        TestSupport.open(viewCtrl, xfa(true), null);
        AppProviderCallback provider = Library.getXFAAppProviderCallback();
        // msgBox answers 0 and shows the message as a toast, which is checked through waitFor
        // rather than at once.
        assertEquals(0, provider.msgBox("Saved", "title", 0, 0));
        TestSupport.waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Android", provider.getAppInfo(2));
        assertEquals("Zaltero PDF SDK For Android", provider.getAppInfo(-1));
        assertEquals("April", provider.loadString(84));
        // Id 105 must give the empty string, not null.
        assertEquals("", provider.loadString(105));
    }

    @Test
    public void anXfaPackageBecomesTheControllersXfaDocument() throws Exception {
        TestSupport.open(viewCtrl, xfa(true), null);
        XFADoc before = viewCtrl.controller.getXfaDoc();
        viewCtrl.openXfaPackage(xfa(true).getPath());
        TestSupport.idle(viewCtrl);
        assertNotSame(before, viewCtrl.controller.getXfaDoc());
        // xfa(true) builds a dynamic form, which the XFADoc stub reports as type 0.
        assertEquals(0, viewCtrl.controller.getXfaDoc().getType());
    }

    @Test
    public void rightsManagementPathsEndInTheServicesRefusal() throws Exception {
        File plain = TestSupport.file(TestSupport.bytes(TestSupport.document(SIZES, null)));
        File ppdf = new File(plain.getPath() + ".ppdf");
        // Only the name changes; the content is a plain PDF, yet the .ppdf suffix alone must lead
        // to the service's refusal.
        assertTrue(plain.renameTo(ppdf));
        TestSupport.Result result = TestSupport.open(viewCtrl, ppdf, null);
        assertFalse(result.success);
        assertEquals(RmsManager.ERR_REFUSED, result.error);
        assertTrue(Library.isSecurityCallbackRegistered(RmsManager.FILTER));
        // After a refusal no render handler is left on the controller.
        assertNull(viewCtrl.controller.getRenderHandler());

        // PDFBox has no handler for this filter, so PDFDoc.load gives 11 and records the filter
        // name, and this open must still end in the service's refusal.
        result = TestSupport.open(viewCtrl, withTrailerEntry("/Encrypt << /Filter /" + RmsManager.FILTER + " /V 4 >>"), null);
        assertEquals(RmsManager.ERR_REFUSED, result.error);
        assertNull(viewCtrl.controller.getRenderHandler());

        result = TestSupport.open(viewCtrl, withTrailerEntry("/Encrypt << /Filter /OtherRights /V 4 >>"), null);
        assertFalse(result.success);
        // An unknown filter keeps the load error 11 as it is.
        assertEquals(11, result.error);

        result = TestSupport.open(viewCtrl, withTrailerEntry("/Wrapper << /Filter /" + RmsManager.FILTER + " >>"), null);
        assertFalse(result.success);
        // A wrapper dictionary naming the service's filter fails with 6, not with the refusal.
        assertEquals(6, result.error);
    }

    @Test
    public void aPlainDocumentOpenedAfterARefusalByUriSaves() throws Exception {
        File locked = withTrailerEntry("/Encrypt << /Filter /" + RmsManager.FILTER + " /V 4 >>");
        // The try-with-resources block closes the server before the plain document is opened.
        try (TestServer server = new TestServer(Files.readAllBytes(locked.toPath()))) {
            TestSupport.Result refused = new TestSupport.Result();
            viewCtrl.openDoc(Uri.parse(server.url("/doc.pdf")), null, Files.createTempDirectory("cache").toString(), refused);
            assertEquals(RmsManager.ERR_REFUSED, TestSupport.await(refused, viewCtrl).error);
        }
        // The refusal on the earlier URI open must not stop a later plain document from saving.
        TestSupport.open(viewCtrl, TestSupport.file(TestSupport.bytes(TestSupport.document(SIZES, null))), null);
        TestSupport.Result saved = new TestSupport.Result();
        viewCtrl.saveDoc(File.createTempFile("saved", ".pdf").getPath(), 0, saved);
        assertTrue(TestSupport.await(saved, viewCtrl).success);
    }

    @Test
    public void aRenderHandlerDecidesSavesAndHearsEachRender() throws Exception {
        TestSupport.open(viewCtrl, TestSupport.file(TestSupport.bytes(TestSupport.document(SIZES, null))), null);
        RmsManager handler = new RmsManager();
        List<Integer> rendered = Collections.synchronizedList(new ArrayList<>());
        // page.getIndex declares the checked PDFException, which the callback can't throw, so it
        // is rethrown as an AssertionError.
        handler.setRenderCallback((page, renderer, matrix) -> {
            try {
                rendered.add(page.getIndex());
            } catch (PDFException e) {
                throw new AssertionError(e);
            }
        });
        // The handler is set after the open, so it only takes part in the redraw and the save
        // below.
        viewCtrl.controller.setRenderHandler(handler);
        viewCtrl.getPageContainer().redrawAll();
        TestSupport.idle(viewCtrl);
        assertTrue(rendered.contains(0));

        TestSupport.Result saved = new TestSupport.Result();
        viewCtrl.saveDoc(File.createTempFile("saved", ".pdf").getPath(), 0, saved);
        TestSupport.await(saved, viewCtrl);
        assertFalse(saved.success);
        // While an RmsManager is the render handler, saving fails with error 6.
        assertEquals(6, saved.error);
    }
}
