/*
 * Opens a PDF served by the local TestServer through PDFViewCtrl and through RemoteFileReader, and
 * checks what ends up in the cache folder. Each test builds on the twelve-page document made in
 * setUp. It reads the server's request log, whose entries read "path range X-Token", to see which
 * byte ranges were fetched. Opening and closing report through a TestSupport.Result that await
 * polls until the callback has fired and the controller is idle.
 */
package com.zaltero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RemoteDocumentTest {
    private static final int PAGES = 12;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private byte[] pdf;
    private TestServer server;
    private PDFViewCtrl viewCtrl;

    /**
     * Uncompressed pages, so that the file spans several 32768-byte blocks.
     */
    private static PDDocument bigDocument() throws Exception {
        PDDocument document = new PDDocument();
        for (int i = 0; i < PAGES; i++) {
            PDPage page = new PDPage();
            document.addPage(page);
            // The false argument turns off content-stream compression, and 600 thin rectangles per
            // page make every page large, so twelve pages pass the size check in setUp.
            try (PDPageContentStream content = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
                for (int j = 0; j < 600; j++) {
                    content.addRect(j % 500, j, 10, 1);
                }
                content.fill();
            }
        }
        return document;
    }

    @Before
    public void setUp() throws Exception {
        pdf = TestSupport.bytes(bigDocument());
        // With more than three blocks, blocks 0, 1 and 2 all lie fully inside the file, which
        // readerRules relies on.
        assertTrue(pdf.length > 3 * 32768);
        server = new TestServer(pdf);
        viewCtrl = TestSupport.newViewCtrl();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The Uri overload takes a cache directory rather than a cache file.
     */
    private TestSupport.Result openUri(String url, byte[] password, File cache) {
        TestSupport.Result result = new TestSupport.Result();
        viewCtrl.openDoc(Uri.parse(url), password, cache.getPath(), result);
        return TestSupport.await(result, viewCtrl);
    }

    @Test
    public void opensByUriWithRangeRequestsIntoACacheFile() throws Exception {
        File cache = folder.newFolder();
        TestSupport.Result result = openUri(server.url("/doc.pdf"), null, cache);
        assertTrue(result.success);
        assertEquals(PAGES, viewCtrl.getPageCount());
        // The first request carries no Range, and every later one asks for an explicit byte span;
        // null in the last field means no X-Token header was sent.
        assertEquals("/doc.pdf null null", server.requests.get(0));
        for (String request : server.requests.subList(1, server.count())) {
            assertTrue(request, request.matches("/doc.pdf bytes=\\d+-\\d+ null"));
        }
        // While open, the document keeps exactly one file in the cache directory, and closing it
        // empties the directory.
        assertEquals(1, cache.list().length);

        TestSupport.Result closed = new TestSupport.Result();
        viewCtrl.closeDoc(closed);
        TestSupport.await(closed, viewCtrl);
        assertEquals(0, cache.list().length);
    }

    @Test
    public void remoteOpenFailures() throws Exception {
        PDDocument document = bigDocument();
        document.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
        try (TestServer locked = new TestServer(TestSupport.bytes(document))) {
            File cache = folder.newFolder();
            TestSupport.Result wrong = openUri(locked.url("/doc.pdf"), "guess".getBytes(), cache);
            assertFalse(wrong.success);
            // A wrong password must fail with error 3 and leave nothing in the cache folder.
            assertEquals(3, wrong.error);
            assertEquals(0, cache.list().length);
            assertTrue(openUri(locked.url("/doc.pdf"), "secret".getBytes(), cache).success);
        }
        int port;
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the open cannot connect and must report error 1.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        TestSupport.Result nobody = openUri("http://127.0.0.1:" + port + "/doc.pdf", null, folder.newFolder());
        assertFalse(nobody.success);
        assertEquals(1, nobody.error);
    }

    @Test
    public void opensByUrlWithHeadersRedirectAndDownloadAll() throws Exception {
        File cacheFile = new File(folder.newFolder(), "copy.pdf");
        PDFViewCtrl.HttpRequestProperties properties = new PDFViewCtrl.HttpRequestProperties();
        properties.setRequestProperty("X-Token", "t1");
        TestSupport.Result result = new TestSupport.Result();
        // The request starts at /moved, which TestServer redirects, and the X-Token header must
        // reach every request, including the one after the redirect.
        viewCtrl.openDocFromUrl(server.url("/moved"), null, new PDFViewCtrl.CacheOption(cacheFile.getPath(), true), properties, result);
        TestSupport.await(result, viewCtrl);

        assertTrue(result.success);
        assertEquals(PAGES, viewCtrl.getPageCount());
        // One ranged request asks for bytes 0 to pdf.length, and the server clamps the end to
        // pdf.length - 1, so the whole file comes in one response.
        assertEquals(Arrays.asList("/moved null t1", "/doc.pdf null t1", "/doc.pdf bytes=0-" + pdf.length + " t1"), server.requests);
        assertEquals(1, cacheFile.getParentFile().list().length);
    }

    @Test
    public void defaultCacheIsUsedWithoutALongEnoughCacheFile() {
        TestSupport.Result result = new TestSupport.Result();
        // With this cache option the file is not kept at the given path; the assertion below
        // expects one file in the SDK default cache directory instead.
        viewCtrl.openDocFromUrl(server.url("/doc.pdf"), null, new PDFViewCtrl.CacheOption(" x.db ", false), null, result);
        TestSupport.await(result, viewCtrl);
        assertTrue(result.success);
        assertEquals(1, new File(SDKUtil.getInstance().getDefaultCachePath()).list().length);
    }

    @Test
    public void readerRules() throws Exception {
        RemoteFileReader reader = new RemoteFileReader(Uri.parse(server.url("/moved")), folder.newFolder().getPath(), 0);
        // Learning the size takes two requests: the redirect from /moved, then the unranged
        // request to /doc.pdf.
        assertEquals(pdf.length, reader.getSize());
        assertEquals(2, server.count());

        byte[] buffer = new byte[100];
        // A read that runs 50 bytes past the end returns false without contacting the server.
        assertFalse(reader.readBlock(buffer, pdf.length - 50, 100));
        assertEquals(2, server.count());

        assertTrue(reader.readBlock(buffer, 40000, 100));
        // Offset 40000 lies in block 1 (40000 / 32768 = 1), so the whole block 32768..65535 is
        // fetched.
        assertEquals("/doc.pdf bytes=32768-65535 null", server.requests.get(2));
        assertEquals(pdf[40000], buffer[0]);
        assertTrue(reader.readBlock(buffer, 33000, 100));
        // Offset 33000 falls in the same block, so it is served without a new request.
        assertEquals(3, server.count());
        server.ignoreRange = true;
        // With Range ignored, the server answers 200 with the whole file, and the read of block 2
        // (65536..98303) is refused; once ranges work again, the same read succeeds.
        assertFalse(reader.readBlock(buffer, 70000, 100));
        server.ignoreRange = false;
        assertTrue(reader.readBlock(buffer, 70000, 100));
        assertEquals(pdf[70000], buffer[0]);

        UrlInfo info = reader.getUrlInfo(server.url("/moved"));
        assertEquals(pdf.length, info.contentLength);
        assertEquals("\"v1\"", info.eTag);
        reader.release();
    }
}
