// Stand-in for the maker's library (vyslib): asset listing and copying.
package com.brirato.vyslib;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AssetUtils {

    /** Sorted paths ("folder/name.ext") of the assets in folder ending with ext; empty if none. */
    public static String[] listAssets(String folder, String ext, Context context) {
        List<String> paths = new ArrayList<>();
        try {
            for (String name : context.getAssets().list(folder))
                if (name.endsWith(ext))
                    paths.add(folder + "/" + name);
        } catch (IOException e) {
            return new String[0];
        }
        Collections.sort(paths);
        return paths.toArray(new String[0]);
    }

    /** 0 = copied, 1 = asset not found, 2 = write failed. */
    public static int copyAsset(String assetPath, String destPath, Context context) {
        try {
            return FileUtils.copy(context.getAssets().open(assetPath), destPath);
        } catch (IOException e) {
            return 1;
        }
    }
}
