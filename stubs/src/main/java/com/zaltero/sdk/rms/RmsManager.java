/*
 * Stand-in for the rights-management sign-in service, which is not rebuilt: it knows the handler
 * type of its filter, and refuses everything else (opening a protected file, unwrapping,
 * authorizing, applying its handler, finishing a save).
 */
package com.zaltero.sdk.rms;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.common.fxcrt.FileReaderCallback;
import com.zaltero.sdk.pdf.PDFDoc;

public class RmsManager {
    public static final String FILTER = "MicrosoftIRMServices";
    /**
     * The error code of every refusal.
     */
    public static final int ERR_REFUSED = 70;
    private RenderCallback renderCallback;

    /**
     * 1 for a document under this service's filter, -1 for one that names no filter or another.
     */
    public static int getSecurityHandlerType(PDFDoc doc) {
        return FILTER.equals(doc.getSecurityFilter()) ? 1 : -1;
    }

    public static int getWrapperId(PDFDoc doc) {
        return getSecurityHandlerType(doc);
    }

    /**
     * The wrapper id and handler type would select the service's handler; refused all the same.
     */
    public void setId(int id) {
    }

    public void setSecurityHandlerType(int type) {
    }

    public int getSourceType() {
        return 1;
    }

    public void openFile(String path) throws PDFException {
        throw new PDFException(ERR_REFUSED);
    }

    public String getFilePath() {
        return null;
    }

    public String getProtectionInfo() {
        return null;
    }

    public String getContentInfo() {
        return null;
    }

    public PDFDoc openWrapper(PDFDoc doc, String user, String password, FileReaderCallback source) {
        return null;
    }

    public PDFDoc unwrapDocument(PDFDoc doc, String path, byte[] buffer, String password) {
        return null;
    }

    public void authorize(PDFDoc doc) throws PDFException {
        throw new PDFException(ERR_REFUSED);
    }

    public void applySecurityHandler(PDFDoc doc) throws PDFException {
        throw new PDFException(ERR_REFUSED);
    }

    public boolean finishSave(String path, int flags) {
        return false;
    }

    public void setRenderCallback(RenderCallback callback) {
        renderCallback = callback;
    }

    public RenderCallback getRenderCallback() {
        return renderCallback;
    }

    public void handleEvent(String uuid, int action) {
    }

    public void close() throws PDFException {
    }
}
