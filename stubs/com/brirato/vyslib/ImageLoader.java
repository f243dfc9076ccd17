// Stand-in for the maker's library (vyslib): bitmap loading within size limits.
package com.brirato.vyslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoader {
    public static final int LOADED = 1000;
    public static final int NOT_FOUND = 1001;
    public static final int DECODE_FAILED = 1002;

    /**
     * Decodes the file at path (an asset path when assetContext is not null), sampled and then
     * scaled down to at most maxPixels pixels and maxDimension on the long side (-1: no limit).
     */
    public static ImageResult loadBitmap(String path, Context assetContext, int maxPixels, int maxDimension,
                                         boolean mutable, Bitmap.Config config) {
        ImageResult result = new ImageResult();
        result.status = NOT_FOUND;
        if (path == null)
            return result;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            decode(path, assetContext, opts);
            int w = opts.outWidth, h = opts.outHeight;
            if (w <= 0 || h <= 0) {
                result.status = DECODE_FAILED;
                return result;
            }
            int sample = 1;
            // the largest power-of-two sampling still at or over the limits; scaling does the rest
            while (tooBig(w / (sample * 2), h / (sample * 2), maxPixels, maxDimension))
                sample *= 2;
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inMutable = mutable;
            opts.inPreferredConfig = config;
            Bitmap bm = decode(path, assetContext, opts);
            if (bm == null) {
                result.status = DECODE_FAILED;
                return result;
            }
            w = bm.getWidth();
            h = bm.getHeight();
            if (tooBig(w, h, maxPixels, maxDimension)) {
                double scale = 1.0;
                if (maxPixels > 0)
                    scale = Math.min(scale, Math.sqrt((double) maxPixels / ((double) w * h)));
                if (maxDimension > 0)
                    scale = Math.min(scale, (double) maxDimension / Math.max(w, h));
                bm = Bitmap.createScaledBitmap(bm, Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), true);
            }
            result.bitmap = bm;
            result.status = LOADED;
        } catch (IOException e) {
            // status stays NOT_FOUND
        } catch (RuntimeException | OutOfMemoryError e) {
            result.status = DECODE_FAILED;
        }
        return result;
    }

    private static boolean tooBig(int w, int h, int maxPixels, int maxDimension) {
        return (maxPixels > 0 && (long) w * h > maxPixels) || (maxDimension > 0 && Math.max(w, h) > maxDimension);
    }

    private static Bitmap decode(String path, Context assetContext, BitmapFactory.Options opts) throws IOException {
        try (InputStream in = assetContext != null ? assetContext.getAssets().open(path) : new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }
}
