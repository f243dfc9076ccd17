/*
 * Holds the photo editors' and live mode's settings in fields, moves them to and from
 * SharedPreferences, and packs the editor settings into the flat float array jniProcess reads. The
 * live flag picks which half load and save touch; the two halves use distinct keys, so saving one
 * leaves the other's stored values alone. Each key read falls back to the field's current value,
 * so missing keys keep the defaults declared here. toParams looks up each eye's (set, id) pair in
 * EyeDatabase.colors, so those pairs must stay valid indices there.
 */
package com.brirato.niceeyeslivk;

import android.content.SharedPreferences;

/**
 * Settings of the photo editors and of live mode. Live mode keeps currentEye, selectedEye and
 * blend; the editors keep the rest.
 */
public class EyeSettings {
    /**
     * The default {0, 0} is the NOCHANGE entry heading set 0 in EyeDatabase.colors.
     */
    int[] leftColor = {0, 0}, rightColor = {0, 0}; // set, id of the image-left / image-right eye's colour
    int colorMode = 0; // 0 both eyes, 1 right, 2 left
    float irisBlend = 0.5f, irisSize = 1.0f;
    int shadowShape = 0; // index into the sorted shadowshapes/*.jpg listing; 0 is none
    /**
     * ARGB; toParams keeps only the three colour bytes and drops alpha.
     */
    int shadowColor = 0xff6a3d9a;
    float shadowBlend = 0.6f, shadowSize = 1.0f, shadowBright = 1.0f;
    float brightness = 0f, contrast = 1f;
    int backgroundIndex = 0; // 0 colour, 1 grey, 2 sepia
    /**
     * {1, 8} is set 1's COPY entry with id 8, whose hue is 8 * 30 = 240.
     */
    int[] currentEye = {1, 8}, selectedEye = {1, 8};
    float blend = 0.575f;

    /**
     * With live set, only the five live fields are read and the method returns before the editor
     * keys.
     */
    public void load(SharedPreferences prefs, boolean live) {
        if (live) {
            currentEye[0] = prefs.getInt("currentEyeSet", currentEye[0]);
            currentEye[1] = prefs.getInt("currentEyeId", currentEye[1]);
            selectedEye[0] = prefs.getInt("selectedEyeSet", selectedEye[0]);
            selectedEye[1] = prefs.getInt("selectedEyeId", selectedEye[1]);
            blend = prefs.getFloat("blend", blend);
            return;
        }
        leftColor[0] = prefs.getInt("leftColorSet", leftColor[0]);
        leftColor[1] = prefs.getInt("leftColorId", leftColor[1]);
        rightColor[0] = prefs.getInt("rightColorSet", rightColor[0]);
        rightColor[1] = prefs.getInt("rightColorId", rightColor[1]);
        colorMode = prefs.getInt("colorMode", colorMode);
        irisBlend = prefs.getFloat("irisBlend", irisBlend);
        irisSize = prefs.getFloat("irisSize", irisSize);
        shadowShape = prefs.getInt("shadowShape", shadowShape);
        shadowColor = prefs.getInt("shadowColor", shadowColor);
        shadowBlend = prefs.getFloat("shadowBlend", shadowBlend);
        shadowSize = prefs.getFloat("shadowSize", shadowSize);
        shadowBright = prefs.getFloat("shadowBright", shadowBright);
        brightness = prefs.getFloat("brightness", brightness);
        contrast = prefs.getFloat("contrast", contrast);
        backgroundIndex = prefs.getInt("backgroundIndex", backgroundIndex);
    }

    /**
     * Only queues the puts on the editor; the caller still has to commit or apply it for anything
     * to be stored.
     */
    public void save(SharedPreferences.Editor editor, boolean live) {
        if (live) {
            editor.putInt("currentEyeSet", currentEye[0]).putInt("currentEyeId", currentEye[1])
                    .putInt("selectedEyeSet", selectedEye[0]).putInt("selectedEyeId", selectedEye[1])
                    .putFloat("blend", blend);
            return;
        }
        editor.putInt("leftColorSet", leftColor[0]).putInt("leftColorId", leftColor[1])
                .putInt("rightColorSet", rightColor[0]).putInt("rightColorId", rightColor[1])
                .putInt("colorMode", colorMode).putFloat("irisBlend", irisBlend).putFloat("irisSize", irisSize)
                .putInt("shadowShape", shadowShape).putInt("shadowColor", shadowColor)
                .putFloat("shadowBlend", shadowBlend).putFloat("shadowSize", shadowSize)
                .putFloat("shadowBright", shadowBright).putFloat("brightness", brightness)
                .putFloat("contrast", contrast).putInt("backgroundIndex", backgroundIndex);
    }

    /**
     * The 22 floats jniProcess reads:
     * [0] left eye mode (0 COPY, 1 NATURAL, 2 NOCHANGE) [1] left preserveBrightness (0/1)
     * [2] left centerRed (hue) [3] left redTolerance (saturation) [4] left greenBlueTolerance (value)
     * [5..9] the same for the right eye [10] irisBlend [11] irisSize
     * [12] shadowShape [13] [14] [15] shadow red, green, blue (0..255) [16] shadowBlend
     * [17] shadowSize [18] shadowBright [19] brightness [20] contrast [21] backgroundIndex
     */
    public float[] toParams() {
        float[] params = new float[22];
        putEye(params, 0, leftColor);
        putEye(params, 5, rightColor);
        params[10] = irisBlend;
        params[11] = irisSize;
        params[12] = shadowShape;
        // Shifts and masks each byte out of the ARGB int: 0xff6a3d9a gives red 0x6a = 106, green
        // 0x3d = 61, blue 0x9a = 154.
        params[13] = (shadowColor >> 16) & 0xff;
        params[14] = (shadowColor >> 8) & 0xff;
        params[15] = shadowColor & 0xff;
        params[16] = shadowBlend;
        params[17] = shadowSize;
        params[18] = shadowBright;
        params[19] = brightness;
        params[20] = contrast;
        params[21] = backgroundIndex;
        return params;
    }

    /**
     * Writes five floats from at onward; List.get throws when the set or id lies outside
     * EyeDatabase.colors, and only the first ColorRange is used. For {0, 1} this gives 1
     * (NATURAL), 1, 25, 0.7, 0.35.
     */
    private static void putEye(float[] params, int at, int[] color) {
        EyeDatabase.EyeColorSetting setting = EyeDatabase.colors.get(color[0]).get(color[1]);
        params[at] = setting.mode.ordinal(); // declared COPY, NATURAL, NOCHANGE
        params[at + 1] = setting.preserveBrightness ? 1 : 0;
        params[at + 2] = setting.colors[0].centerRed;
        params[at + 3] = setting.colors[0].redTolerance;
        params[at + 4] = setting.colors[0].greenBlueTolerance;
    }
}
