// Stand-in for the maker's library (vyslib): app and public storage folders.
package com.brirato.vyslib;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StorageUtils {

    /** <external files dir>/sub, created; null when not available. */
    public static File getStorageDir(String sub, Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null)
            return null;
        File dir = new File(base, sub);
        dir.mkdirs();
        return dir.isDirectory() ? dir : null;
    }

    /** A new, unused JPEG path in Pictures/<appName> (the file is not created); null on failure. */
    public static File createSaveFile(Context context, String appName) {
        return createFile(Environment.DIRECTORY_PICTURES, appName, "IMG_", ".jpg");
    }

    /** A new, unused MP4 path in Movies/<appName> (the file is not created); null on failure. */
    public static File createVideoFile(Context context, String appName) {
        return createFile(Environment.DIRECTORY_MOVIES, appName, "VID_", ".mp4");
    }

    private static File createFile(String type, String appName, String prefix, String ext) {
        // <external storage>/<type> is the public folder, and under the root FileProvider shares
        File dir = new File(new File(Environment.getExternalStorageDirectory(), type), appName);
        dir.mkdirs();
        if (!dir.isDirectory())
            return null;
        String base = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File f = new File(dir, base + ext);
        for (int i = 1; f.exists(); i++)
            f = new File(dir, base + "_" + i + ext);
        return f;
    }
}
