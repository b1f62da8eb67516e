/*
 * Stand-in for the rights-management service's render hook, told of each page rendered.
 */
package com.zaltero.sdk.rms;

import com.zaltero.sdk.common.Renderer;
import com.zaltero.sdk.common.fxcrt.Matrix2D;
import com.zaltero.sdk.pdf.PDFPage;

public interface RenderCallback {
    void onPageRender(PDFPage page, Renderer renderer, Matrix2D matrix);
}
