// Stand-in for the maker's library (vyslib): test-device check for ads.
package com.brirato.vyslib;

import android.content.Context;

public class AdTestDevice {
    public static boolean isTestDevice(Context context) {
        return false;
    }
}
