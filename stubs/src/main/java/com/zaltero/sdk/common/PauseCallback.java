/*
 * Stand-in for the native engine's pause callback, asked by long jobs whether to pause.
 */
package com.zaltero.sdk.common;

public abstract class PauseCallback {
    public abstract boolean needPauseNow();

    public void delete() {
    }
}
