/*
 * Wraps an android Rect, and equals and hashCode compare its four edges. The constructor keeps the
 * given Rect itself, so setRect and setBounds also change the caller's Rect.
 */
package com.zaltero.sdk;

import android.graphics.Rect;

class RectHolder {
    protected Rect rect;

    public void setRect(Rect rect) {
        this.rect.set(rect);
    }

    public int getWidth() {
        return rect.width();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof RectHolder)) {
            return false;
        }
        RectHolder o1 = (RectHolder) o;
        return rect.equals(o1.rect);
    }

    @Override
    public int hashCode() {
        // Folds the edges with factor 31; for example, (1,2,3,4) gives ((1·31+2)·31+3)·31+4 =
        // 31810.
        int result = rect.left;
        result = 31 * result + rect.top;
        result = 31 * result + rect.right;
        result = 31 * result + rect.bottom;
        return result;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        this.rect.set(left, top, right, bottom);
    }

    public RectHolder(Rect rect) {
        this.rect = rect;
    }

    public int getHeight() {
        return rect.height();
    }
}
