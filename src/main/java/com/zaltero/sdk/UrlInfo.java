/*
 * What a server tells of a remote file: its length and its ETag.
 */
package com.zaltero.sdk;

class UrlInfo {
    protected int contentLength = 0;
    protected String eTag = null;
}
