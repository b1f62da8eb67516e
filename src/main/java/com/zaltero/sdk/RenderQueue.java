package com.zaltero.sdk;

/**
 * Told of each page drawn.
 */
interface RenderQueue {
    void onPageDrawn(int pageIndex);
}
