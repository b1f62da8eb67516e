package com.zaltero.sdk;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Converts points and rectangles between a page's and its view's coordinates, in place.
 */
interface Transformable {
    boolean toViewRect(RectF rect);

    boolean toPageRect(RectF rect);

    boolean toViewPoint(PointF point);

    boolean toPagePoint(PointF point);
}
