/*
 * Stand-in for the native engine's affine matrix [a b c d e f]: (x, y) maps to
 * (a*x + c*y + e, b*x + d*y + f).
 */
package com.zaltero.sdk.common.fxcrt;

public class Matrix2D {
    private final float a, b, c, d, e, f;

    public Matrix2D(float a, float b, float c, float d, float e, float f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    public float getA() {
        return a;
    }

    public float getB() {
        return b;
    }

    public float getC() {
        return c;
    }

    public float getD() {
        return d;
    }

    public float getE() {
        return e;
    }

    public float getF() {
        return f;
    }
}
