/*
 * Holds an x:y pair compared by its exact sides, so 4:3 and 8:6 are not equal, and toString gives
 * "4:3".
 */
package com.bailongma.ajx3.ocr.cameraview;

/**
 * An x:y ratio. Ratios are equal when their sides are.
 */
public class AspectRatio {
    public final int x;
    public final int y;

    public AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AspectRatio && ((AspectRatio) o).x == x && ((AspectRatio) o).y == y;
    }

    @Override
    public int hashCode() {
        return x * 31 + y;
    }

    @Override
    public String toString() {
        return x + ":" + y;
    }
}
