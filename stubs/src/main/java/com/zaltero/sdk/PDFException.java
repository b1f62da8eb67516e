/*
 * Stand-in for the native PDF engine's exception: it carries the engine's error code.
 */
package com.zaltero.sdk;

public class PDFException extends Exception {
    private final int lastError;

    public PDFException(int lastError) {
        super("PDF error " + lastError);
        this.lastError = lastError;
    }

    public int getLastError() {
        return lastError;
    }
}
