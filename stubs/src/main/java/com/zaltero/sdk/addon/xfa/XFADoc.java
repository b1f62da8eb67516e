/*
 * Stand-in for the XFA forms engine, which is not rebuilt: the type is 0 for a dynamic XFA form
 * and 1 for a static one (PDFBox's AcroForm), and the PDF's pages are its pages.
 */
package com.zaltero.sdk.addon.xfa;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.common.PauseCallback;
import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.pdf.PDFDoc;

import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public class XFADoc {
    private final PDFDoc doc;
    private int type = -1;

    public XFADoc(PDFDoc doc) {
        this.doc = doc;
    }

    public Progressive startLoad(PauseCallback pause) {
        return new Progressive(() -> {
            PDAcroForm form = doc.getDocument().getDocumentCatalog().getAcroForm(null);
            if (form == null || !form.hasXFA()) {
                return false;
            }
            type = form.xfaIsDynamic() ? 0 : 1;
            return true;
        });
    }

    public int getType() {
        return type;
    }

    public boolean isEmpty() {
        return type < 0 || doc.isEmpty();
    }

    public int getPageCount() throws PDFException {
        return doc.getPageCount();
    }

    public XFAPage getPage(int index) throws PDFException {
        return new XFAPage(doc.getPage(index));
    }
}
