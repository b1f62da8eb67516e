/*
 * A RemoteFileReader for an http url: the request properties go with the request where the
 * reader offers its hook, redirects are reported, the cache lives in the default cache folder or
 * beside the cache file given, and download-all fetches the whole file with the first read.
 */
package com.zaltero.sdk;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Map;

class UrlSource extends RemoteFileReader {
    private final boolean downloadAll;
    private final PDFViewCtrl.HttpRequestProperties properties;
    private boolean constructed;
    private boolean downloaded;

    UrlSource(String url, String cachePath, int length, boolean useDefaultCache, boolean downloadAll,
              PDFViewCtrl.HttpRequestProperties properties, PageRenderController controller) {
        super(Uri.parse(url), cacheFolder(cachePath, useDefaultCache), length);
        this.downloadAll = downloadAll;
        this.properties = properties;
        constructed = true;
        if (fileLength == 0) {
            fileLength = getRemoteSize(url);
        }
    }

    private static String cacheFolder(String cachePath, boolean useDefaultCache) {
        if (useDefaultCache) {
            return cachePath;
        }
        String parent = new File(cachePath.trim()).getAbsoluteFile().getParent();
        return parent != null ? parent : cachePath;
    }

    /**
     * The length comes from getUrlInfo once the properties are set, so that they go with it.
     */
    @Override
    protected int getRemoteSize(String url) {
        return constructed ? getUrlInfo(url).contentLength : 0;
    }

    @Override
    protected void onConnectionOpened(HttpURLConnection connection) {
        if (properties != null) {
            for (Map.Entry<String, String> header : properties.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
    }

    @Override
    protected void onRedirect(String newUrl) {
        Log.i("UrlSource", "redirected to " + newUrl);
    }

    @Override
    public boolean readBlock(byte[] buffer, int offset, long size) {
        if (downloadAll && !downloaded && fileLength > 0) {
            if (!super.readBlock(new byte[fileLength], 0, fileLength)) {
                return false;
            }
            downloaded = true;
        }
        return super.readBlock(buffer, offset, size);
    }
}
