/*
 * Stand-in for the native engine's page summary: the page's size as its own rotation shows it,
 * and that rotation in quarter turns.
 */
package com.zaltero.sdk.pdf;

public class PageBasicInfo {
    private final float width, height;
    private final int rotation;

    public PageBasicInfo(float width, float height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }
}
