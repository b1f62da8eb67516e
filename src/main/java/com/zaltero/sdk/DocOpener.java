/*
 * Opens a remote document for OpenDocumentTask: the source (a RemoteFileReader on the Uri, or a
 * UrlSource for the url), a PDFDoc on it, loaded with the password.
 */
package com.zaltero.sdk;

import android.net.Uri;

import com.zaltero.sdk.pdf.PDFDoc;

class DocOpener {
    private Uri uri;
    private String url;
    private final byte[] password;
    private final String cachePath;
    private int offset;
    private boolean useDefaultCache;
    private boolean downloadAll;
    private PDFViewCtrl.HttpRequestProperties properties;
    private PageRenderController controller;
    /**
     * Stays 6 until open runs, so getError before open returns 6; open replaces it with the result
     * of load.
     */
    private int error = 6;

    /**
     * In the Uri form the url, offset and flags keep their defaults, and open reads the Uri from
     * offset 0 with cachePath.
     */
    DocOpener(Uri uri, byte[] password, String cachePath) {
        this.uri = uri;
        this.password = password;
        this.cachePath = cachePath;
    }

    DocOpener(String url, byte[] password, String cachePath, int offset, boolean useDefaultCache, boolean downloadAll,
              PDFViewCtrl.HttpRequestProperties properties, PageRenderController controller) {
        this.url = url;
        this.password = password;
        this.cachePath = cachePath;
        this.offset = offset;
        this.useDefaultCache = useDefaultCache;
        this.downloadAll = downloadAll;
        this.properties = properties;
        this.controller = controller;
    }

    /**
     * The Uri wins when both are set. With uri null, the values from the url constructor build a
     * UrlSource, which is used here as a RemoteFileReader. The PDFDoc is returned even when load
     * reports an error, so the caller must check getError.
     */
    PDFDoc open() {
        RemoteFileReader source = uri != null
                ? new RemoteFileReader(uri, cachePath, 0)
                : new UrlSource(url, cachePath, offset, useDefaultCache, downloadAll, properties, controller);
        PDFDoc doc = new PDFDoc(source);
        error = doc.load(password);
        return doc;
    }

    int getError() {
        return error;
    }
}
