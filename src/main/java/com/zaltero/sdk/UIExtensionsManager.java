package com.zaltero.sdk;

import android.graphics.Canvas;

import com.zaltero.sdk.pdf.annots.Annot;

/**
 * The app's extensions of the view, handed in by the app: the focused annotation, which
 * annotations the view draws, and drawing on each page after it.
 */
public interface UIExtensionsManager {
    Annot getFocusAnnot();

    boolean shouldViewCtrlDraw(Annot annot);

    void onDraw(int pageIndex, Canvas canvas);
}
