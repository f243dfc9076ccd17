package com.brirato.niceeyeslivk;

/**
 * Size limits for loaded photos: fixed safe values, as the GL texture limit is not read here.
 */
public final class MaxImageSize {
    public static int getMaxDimension() {
        return 2048;
    }

    public static int getMaxPixels() {
        return 2048 * 2048;
    }
}
