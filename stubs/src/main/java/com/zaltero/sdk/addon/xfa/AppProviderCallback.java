/*
 * Stand-in for the XFA engine's app provider: what the XFA engine asks of the app.
 */
package com.zaltero.sdk.addon.xfa;

import com.zaltero.sdk.common.WStringArray;
import com.zaltero.sdk.common.fxcrt.FileReaderCallback;

public abstract class AppProviderCallback {
    public abstract void beep(int code);

    public abstract FileReaderCallback downLoadUrl(String url);

    public abstract int msgBox(String msg, String title, int type, int icon);

    public abstract String postRequestURL(String url, String formData, String contentType, String contentEncoding, String requestFieldName);

    public abstract boolean putRequestURL(String url, String dataBuf, String contentEncoding);

    public abstract String response(String question, String label, String defaultResponse, boolean isMasked);

    public abstract String getAppInfo(int type);

    public abstract String loadString(int xfaStringId);

    public abstract WStringArray showFileDialog(String title, String label, boolean isSave);

    public abstract void release();
}
