/*
 * A rendered tile and whether it must be rendered again.
 */
package com.zaltero.sdk;

import android.graphics.Bitmap;

class TileBitmap {
    protected Bitmap bitmap;
    protected boolean stale;

    protected TileBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
