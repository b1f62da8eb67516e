/*
 * Opens a PDF from a Uri or an HTTP url on the task thread, holding DocLock throughout. DocOpener
 * produces the PDFDoc and an error code. A wrapper document, or error 11, goes through an
 * RmsManager, which may rewrap the document over a RemoteFileReader and authorize it before it is
 * loaded again with the same password bytes. The page count then comes from the XFA document when
 * the controller reports it ready, otherwise from the PDF, and the controller's page sizes are
 * updated. Any nonzero error deletes the document in the finally block.
 */
package com.zaltero.sdk;

import android.net.Uri;

import com.zaltero.sdk.addon.xfa.XFADoc;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.rms.RmsManager;

class OpenDocumentTask extends Task {
    protected int pageCount;
    private String url;
    private boolean useDefaultCache = false;
    private boolean downloadAll = false;
    private Uri uri;
    private boolean isHttp;
    private byte[] password = null;
    private String cachePath;
    private PDFViewCtrl.HttpRequestProperties httpProps;
    private PDFDoc doc = null;
    private RmsManager rmsManager;
    private XFADoc xfaDoc = null;
    private boolean isXfaLoaded = false;

    public OpenDocumentTask(PageRenderController docManager, Uri uri, byte[] password, String cachePath, Task.CallBack callBack) {
        super(callBack);
        this.uri = uri;
        this.isHttp = false;
        initSource(docManager, password, cachePath);
    }

    /**
     * Copies the password, so later changes to the caller's array never reach the task; a null
     * password stays null.
     */
    private void initSource(PageRenderController docManager, byte[] password, String cachePath) {
        this.mDocManager = docManager;
        this.cachePath = cachePath;

        if (password == null) {
            this.password = null;
        } else {
            this.password = new byte[password.length];
            System.arraycopy(password, 0, this.password, 0, password.length);
        }
    }

    protected XFADoc getXfaDoc() {
        return xfaDoc;
    }

    protected boolean isXfaLoaded() {
        return isXfaLoaded;
    }

    @Override
    protected void execute() {
        if (mStatus != 1) {
            return;
        }

        mStatus = 2;
        try {
            DocLock.getInstance().lock();

            // A document left from an earlier run is deleted before the open is attempted again.
            if ((doc != null) && (!doc.isEmpty())) {
                doc.delete();
            }

            DocOpener opener;

            if (isHttp) {
                opener = new DocOpener(url, password, cachePath, 0, useDefaultCache, downloadAll, httpProps, mDocManager);
            } else {
                opener = new DocOpener(uri, password, cachePath);
            }

            doc = opener.open();

            mErr = opener.getError();

            isXfaLoaded = false;
            // Error 11 still carries an opened document, which the RMS branch may authorize.
            if (((mErr == 0) || (mErr == 11)) && ((doc != null) && (!doc.isEmpty()))) {

                if (!isCDRM(doc)) {
                    boolean isRms = doc.isWrapper();

                    if (isRms || mErr == 11) {
                        int id = RmsManager.getWrapperId(doc);

                        // A wrapper id of -1 skips the RmsManager, and the document continues as
                        // opened.
                        if (id != -1) {
                            rmsManager = getOrCreateRMSManager();
                            rmsManager.setId(id);

                            if (isRms) {
                                int sourceType = rmsManager.getSourceType();
                                RemoteFileReader source = createSource(sourceType, doc.getWrapperOffset());
                                doc = rmsManager.openWrapper(doc, null, null, source);

                                if ((doc == null) || (doc.isEmpty())) {
                                    mErr = 6;
                                    mStatus = -1;

                                    return;
                                }
                                // The unwrapped document is loaded with the copied password; a
                                // result of 11 leads to authorize and one more load.
                                mErr = doc.load(password);
                            }

                            if (mErr == 11) {
                                rmsManager.authorize(doc);
                                mErr = doc.load(password);
                            }

                            // Returning with a nonzero mErr leaves the finally block to delete the
                            // document.
                            if (mErr != 0) {
                                mStatus = -1;

                                return;
                            }
                        }
                    }
                }

                xfaDoc = mDocManager.createXfaDoc(doc);
                isXfaLoaded = mDocManager.isXfaReady(xfaDoc);
                if (isXfaLoaded) {
                    pageCount = xfaDoc.getPageCount();
                    mDocManager.updateXfaPageSizes(xfaDoc, 0, pageCount);
                } else {
                    pageCount = doc.getPageCount();
                    mDocManager.updateDocPageSizes(doc, 0, pageCount);
                }

                // A document with no pages counts as failure with error 6.
                if (pageCount <= 0) {
                    doc.delete();
                    doc = null;
                    mStatus = -1;
                    mErr = 6;
                    return;
                }

                mStatus = 3;
                mErr = 0;

                return;
            }

            // Reached when opening failed or gave no document; mErr keeps whatever the opener
            // reported.
            mStatus = -1;
        } catch (PDFException ex) {
            mErr = ex.getLastError();
            mStatus = -1;
        } finally {
            if ((mErr != 0) && (doc != null)) {
                doc.delete();
                doc = null;
            }
            // A refused RMS manager is closed and is no longer the controller's render handler.
            if ((mErr != 0) && (rmsManager != null)) {
                try {
                    rmsManager.close();
                } catch (PDFException e) {
                    e.printStackTrace();
                }
                mDocManager.setRenderHandler(null);
            }

            DocLock.getInstance().unlock();
        }
    }

    protected PDFDoc getDoc() {
        return doc;
    }

    /**
     * Source type 1 reads the original location again from offset: a UrlSource with the same cache
     * settings for HTTP, or a RemoteFileReader on the Uri otherwise. Any other type gets a
     * RemoteFileReader built with no arguments.
     */
    private RemoteFileReader createSource(int sourceType, int offset) {
        RemoteFileReader source;

        switch (sourceType) {
            case 1:
                if (isHttp) {
                    source = new UrlSource(url, cachePath, offset, useDefaultCache, downloadAll, httpProps, mDocManager);
                } else {
                    source = new RemoteFileReader(uri, cachePath, offset);
                }
                break;
            default:
                source = new RemoteFileReader();
                break;
        }

        return source;

    }

    /**
     * Starts from the default cache path. A cacheOption file replaces it only if its trimmed
     * length exceeds 4, e.g. "a.pdf" (5) is used while "x.db" (4) is ignored. downloadAll is taken
     * from any cacheOption given.
     */
    public OpenDocumentTask(PageRenderController docManager, String url, byte[] password, PDFViewCtrl.CacheOption cacheOption, PDFViewCtrl.HttpRequestProperties httpProps, Task.CallBack callBack) {
        super(callBack);
        this.url = url;
        isHttp = true;
        this.httpProps = httpProps;
        downloadAll = false;
        useDefaultCache = true;
        String cachePath = SDKUtil.getInstance().getDefaultCachePath();

        if (cacheOption != null) {
            String filePath = cacheOption.getCacheFile();

            if ((filePath != null) && (filePath.trim().length() > 4)) {
                useDefaultCache = false;
                cachePath = filePath;
            }

            downloadAll = cacheOption.isDownloadAll();
        }

        initSource(docManager, password, cachePath);
    }

    /**
     * Because this is never cancellable, cancelTask and cancelAll leave the task queued.
     */
    @Override
    protected boolean canCancel() {
        return false;
    }

    @Override
    protected void prepare() {
    }

    @Override
    public String toString() {
        return "AsyncOpenDocumentTask";
    }
}
