/*
 * Stand-in for an XFA engine page: the PDF page of the same index.
 */
package com.zaltero.sdk.addon.xfa;

import com.zaltero.sdk.common.fxcrt.Matrix2D;
import com.zaltero.sdk.pdf.PDFPage;

public class XFAPage {
    private final PDFPage page;

    XFAPage(PDFPage page) {
        this.page = page;
    }

    public float getWidth() {
        return page.getWidth();
    }

    public float getHeight() {
        return page.getHeight();
    }

    public Matrix2D getDisplayMatrix(int x, int y, int width, int height, int rotate) {
        return page.getDisplayMatrix(x, y, width, height, rotate);
    }
}
