/*
 * Stand-in for the native engine's file reader: the engine reads a document's bytes through it.
 */
package com.zaltero.sdk.common.fxcrt;

public abstract class FileReaderCallback {
    public abstract int getSize();

    public abstract boolean readBlock(byte[] buffer, int offset, long size);

    public abstract void release();
}
