package com.zaltero.sdk;

/**
 * Listens to the view's state; the controller only keeps it.
 */
interface ViewStateListener {
}
