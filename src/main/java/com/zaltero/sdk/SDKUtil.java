/*
 * Process-wide helpers: the app's context (set by PDFViewCtrl), the UI thread, the default cache
 * folder and the engine's matrix as an android Matrix.
 */
package com.zaltero.sdk;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.zaltero.sdk.common.fxcrt.Matrix2D;

import java.io.File;

class SDKUtil {
    private static final SDKUtil INSTANCE = new SDKUtil();
    protected Context context;

    static SDKUtil getInstance() {
        return INSTANCE;
    }

    Context getContext() {
        return context;
    }

    void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    String getDefaultCachePath() {
        File base = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, "ZalteroSDK/AsyncFile").getPath() + "/";
    }

    /**
     * [a b c d e f] maps (x, y) to (a*x + c*y + e, b*x + d*y + f).
     */
    static Matrix toMatrix(Matrix2D m) {
        Matrix matrix = new Matrix();
        matrix.setValues(new float[]{m.getA(), m.getC(), m.getE(), m.getB(), m.getD(), m.getF(), 0, 0, 1});
        return matrix;
    }
}
