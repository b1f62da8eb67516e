/*
 * Opens a PDF document from a file path or from in-memory bytes while holding the global DocLock,
 * after closing the controller's current render handler. A path ending in ".ppdf" is first opened
 * through the RMS manager, which supplies the real file path and the protection and content info.
 * After loading, wrapper or RMS-handled documents are unwrapped or given a security handler and
 * loaded again. The page count and page sizes then come from the XFA document when the controller
 * reports it ready, or from the PDF otherwise, and are pushed to the controller. Any failure
 * leaves a nonzero mErr, and the finally block then closes the RMS manager and deletes the
 * document.
 */
package com.zaltero.sdk;

import com.zaltero.sdk.addon.xfa.XFADoc;
import com.zaltero.sdk.common.Library;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.rms.RmsManager;

/**
 * Open PDF document task. Including loading document, checking document valid, checking document RMS/XFA information, and obtaining all pages size.
 */
class OpenDocumentTask2 extends Task {
    /**
     * Taken from the XFA document when XFA is ready, otherwise from the PDF; a value of zero turns
     * the whole open into a failure.
     */
    protected int pageCount;
    private String filePath = null;
    /**
     * Passed to every load call; both constructors store a private copy, so later changes to the
     * caller's array do not affect loading.
     */
    private byte[] password = null;
    private PDFDoc pdfDoc = null;
    /**
     * Stored by reference, not copied; it is only used when filePath is null.
     */
    private byte[] docBytes = null;
    private XFADoc xfaDoc = null;
    /**
     * Reset to false at the start of every execute, so a failed open never reports a stale XFA
     * state.
     */
    private boolean xfaLoaded = false;
	private RmsManager rmsManager;

    protected PDFDoc getPdfDoc() {
        return pdfDoc;
    }

    protected XFADoc getXfaDoc() {
        return xfaDoc;
    }

    protected boolean isXfaLoaded() {
        return xfaLoaded;
    }

    /**
     * Path variant: docBytes stays null, so execute opens the document from filePath.
     */
    protected OpenDocumentTask2(PageRenderController docManager, String path, byte[] password, CallBack callback) {
        super(callback);
        this.mDocManager = docManager;
        this.filePath = path;
        if (password == null) {
            this.password = null;
        } else {
            this.password = new byte[password.length];
            System.arraycopy(password, 0, this.password, 0, password.length);
        }
    }

    /**
     * Byte variant: filePath stays null, so execute builds the PDFDoc from data.
     */
    protected OpenDocumentTask2(PageRenderController docManager, byte[] data, byte[] password, CallBack callback) {
        super(callback);
        this.mDocManager = docManager;
        this.docBytes = data;
        if (password == null) {
            this.password = null;
        } else {
            this.password = new byte[password.length];
            System.arraycopy(password, 0, this.password, 0, password.length);
        }
    }

    @Override
    protected boolean canCancel() {
        return false;
    }

    @Override
    protected void prepare() {
        
    }

    @Override
    protected void execute() {
        // Runs only from status 1 and moves straight to 2, so a second call on the same task does
        // nothing.
        if (mStatus != 1) return;
        mStatus = 2;
        try {
        	// Every early return below still passes through finally, so the unlock at the end
        	// always runs.
        	DocLock.getInstance().lock();
        	if(null != mDocManager.getRenderHandler()){
	        	mDocManager.getRenderHandler().close();
        	}
            if (pdfDoc != null && !pdfDoc.isEmpty()) {
                pdfDoc.delete();
                pdfDoc = null;
            }
            xfaLoaded = false;
            // load
            if (filePath != null) {
            	if (filePath.toLowerCase().endsWith(".ppdf")) {
            		try {
						Library.registerSecurityCallback("MicrosoftIRMServices", null);
					} catch (PDFException e) {
						// Only these two error codes abort the open; any other exception from
						// registering the callback is ignored and the RMS open still goes ahead.
						if (e.getLastError() == 7 || e.getLastError() == 61) {
							mErr = e.getLastError();
							mStatus = -1;
							return;
						}
					}
            		this.rmsManager = this.getOrCreateRMSManager();
            		this.rmsManager.openFile(filePath);
            		// The PDFDoc below is opened from the path the RMS manager reports, not from
            		// the ".ppdf" path given to the task.
            		this.filePath = this.rmsManager.getFilePath();
            		mDocManager.setProtectionInfo(this.rmsManager.getProtectionInfo());
            		mDocManager.setContentInfo(this.rmsManager.getContentInfo());
            	}
                pdfDoc = new PDFDoc(filePath);
            } else if (docBytes != null) {
                pdfDoc = new PDFDoc(docBytes);
            }

            if (pdfDoc != null && !pdfDoc.isEmpty()) {
                mErr = pdfDoc.load(password);
                // 11 is let through here so the RMS branch below can attach a handler and load
                // again; any other nonzero code ends the task.
                if (mErr != 0 && mErr != 11) {
                    mStatus = -1;
                    return;
                }
                // RMS handling is skipped for CDRM documents
                if (!isCDRM(pdfDoc)) {
                    boolean hasWrapperSecurity = pdfDoc.isWrapper();
                    if (hasWrapperSecurity || mErr == 11) {
                    	// if rms security handler
                        int securityHandlerType = RmsManager.getSecurityHandlerType(pdfDoc);
                        // -1 means no RMS handler type was found, so the document goes on with
                        // whatever load returned.
                        if (securityHandlerType != -1)  {
                        	this.rmsManager = this.getOrCreateRMSManager();
                        	this.rmsManager.setSecurityHandlerType(securityHandlerType);
                            if (hasWrapperSecurity) {
                            	// The unwrapped document replaces pdfDoc and is loaded again, and
                            	// that new result decides the checks that follow.
                            	pdfDoc = this.rmsManager.unwrapDocument(pdfDoc, filePath, docBytes, null);
                                if (pdfDoc == null || pdfDoc.isEmpty()) {
                                	mErr = 6;
                                	mStatus = -1;
                                	return;
                                }
                                mErr = pdfDoc.load(password);
                            }
                            if (mErr == 11) {
                            	this.rmsManager.applySecurityHandler(pdfDoc);
                            	mErr = pdfDoc.load(password);
                            }
                            if (mErr != 0) {
                                mStatus = -1;
                                return;
                            }
                        }
                    }
                }
                xfaDoc = mDocManager.createXfaDoc(pdfDoc);
                xfaLoaded = mDocManager.isXfaReady(xfaDoc);
                if (xfaLoaded) {
                    pageCount = xfaDoc.getPageCount();
                    mDocManager.updateXfaPageSizes(xfaDoc, 0, pageCount);
                } else {
                    pageCount = pdfDoc.getPageCount();
                    mDocManager.updateDocPageSizes(pdfDoc, 0, pageCount);
                }
                // A document with no pages counts as a failure with mErr 6.
                if (pageCount > 0) {
                    mStatus = 3;
                    mErr = 0;
                } else {
                    pdfDoc.delete();
                    pdfDoc = null;
                    mStatus = -1;
                    mErr = 6;
                }
            } else {
                mErr = 6;
                mStatus = -1;
            }
        } catch (PDFException e) {
            mErr = e.getLastError();
            mStatus = -1;
            // For code 25 the page count is read anyway, and the same more-than-zero rule decides
            // success; if that read throws, the task stays failed.
            if (mErr == 25) {
				 try {
					pageCount = pdfDoc.getPageCount();
					 if (pageCount > 0) {
		                 mStatus = 3;
		                 mErr = 0;
		             } else {
		                 pdfDoc.delete();
		                 pdfDoc = null;
		                 mStatus = -1;
		                 mErr = 6;
		             }
				} catch (PDFException e1) {
					e1.printStackTrace();
				}
			}
		} finally {
			// Cleanup runs only when mErr is nonzero, so getPdfDoc returns null after any failure,
			// and the controller's render handler is cleared once the RMS manager is closed.
			if(mErr != 0) {
				 if(rmsManager != null) {
					 try {
						rmsManager.close();
					} catch (PDFException e) {
						e.printStackTrace();
					}
					 mDocManager.setRenderHandler(null);
	             }
				 if (pdfDoc != null) {
	                 pdfDoc.delete();
	                 pdfDoc = null;
	             }
			}
        	DocLock.getInstance().unlock();
        }
    }

    @Override
    public String toString() {
        return "OpenDocumentTask";
    }
}
