// Stand-in for the maker's library (vyslib): result of ImageLoader.loadBitmap.
package com.brirato.vyslib;

import android.graphics.Bitmap;

public class ImageResult {
    public Bitmap bitmap;
    public int status;
}
