package com.brirato.niceeyeslivk;

import android.content.Context;
import android.graphics.Bitmap;

import com.brirato.vyslib.ImageLoader;
import com.brirato.vyslib.ImageResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The eye colours, in sets (one chooser tab each). Every entry has a texture asset
 * eyes/set<S>/eye<ID>.png, which is its thumbnail and, for COPY entries, the iris texture.
 */
public class EyeDatabase {
    enum EyeColorMode { COPY, NATURAL, NOCHANGE }

    /**
     * For NATURAL entries centerRed is the target hue in degrees (0..359), redTolerance the target
     * saturation (0..1) and greenBlueTolerance the target value (0..1): the iris pixels take that
     * hue and saturation, and that value, or their own value with preserveBrightness. The other
     * entries hold their thumbnail's colour the same way.
     */
    static class ColorRange {
        int centerRed;
        float redTolerance;
        float greenBlueTolerance;
    }

    public static class EyeColorSetting {
        EyeColorMode mode;
        boolean preserveBrightness;
        ColorRange[] colors;
    }

    /** String ids of the set titles. */
    public static final int[] eyeSets = {R.string.eyeset_natural, R.string.eyeset_colours};
    /** Entries by [set][id]. */
    public static final List<List<EyeColorSetting>> colors = new ArrayList<>();

    static {
        colors.add(Arrays.asList(
                entry(EyeColorMode.NOCHANGE, 30, 0.35f, 0.45f),
                entry(EyeColorMode.NATURAL, 25, 0.7f, 0.35f),
                entry(EyeColorMode.NATURAL, 40, 0.6f, 0.5f),
                entry(EyeColorMode.NATURAL, 110, 0.5f, 0.5f),
                entry(EyeColorMode.NATURAL, 205, 0.6f, 0.7f),
                entry(EyeColorMode.NATURAL, 210, 0.12f, 0.6f)));
        List<EyeColorSetting> set1 = new ArrayList<>();
        for (int id = 0; id < 12; id++) {
            set1.add(entry(EyeColorMode.COPY, id * 30, 0.75f, 0.8f));
        }
        colors.add(set1);
    }

    private static EyeColorSetting entry(EyeColorMode mode, int hue, float saturation, float value) {
        EyeColorSetting setting = new EyeColorSetting();
        setting.mode = mode;
        setting.preserveBrightness = true;
        ColorRange range = new ColorRange();
        range.centerRed = hue;
        range.redTolerance = saturation;
        range.greenBlueTolerance = value;
        setting.colors = new ColorRange[] {range};
        return setting;
    }

    public static ImageResult loadEyeBitmap(Context context, int set, int id, int width, int height, int unused,
                                            Bitmap.Config config) {
        return ImageLoader.loadBitmap("eyes/set" + set + "/eye" + id + ".png", context, width * height, -1, false,
                config);
    }
}
