package com.zaltero.sdk;

/**
 * A page renderer, and the listener told when a page's layout has been rendered.
 */
interface Renderer2 {
    interface LayoutListener {
        void onFinished(Renderer2 renderer2, boolean finished);
    }
}
