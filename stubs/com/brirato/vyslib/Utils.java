// Stand-in for the maker's library (vyslib): messages, intent and install checks, sizes.
package com.brirato.vyslib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

public class Utils {

    /** A toast; durationCode 1 is short, 2 and up long. Safe from any thread. */
    public static void showMessage(final String msg, int durationCode, Context context) {
        final Context app = context.getApplicationContext();
        final int length = durationCode > 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Runnable show = () -> Toast.makeText(app, msg, length).show();
        if (Looper.myLooper() == Looper.getMainLooper())
            show.run();
        else
            new Handler(Looper.getMainLooper()).post(show);
    }

    public static void showSnackbar(View view, String msg) {
        if (view != null)
            Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
    }

    /** A snackbar that stays until its OK action is tapped. */
    public static void showMessageOnView(View view, String msg) {
        if (view == null)
            return;
        final Snackbar bar = Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE);
        bar.setAction(android.R.string.ok, v -> bar.dismiss()).show();
    }

    public static boolean isIntentAvailable(Intent intent, Context context) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isAppInstalled(String pkg, Context context) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    public static String getInstallerPackageName(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= 30)
                return pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            return pm.getInstallerPackageName(context.getPackageName());
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }

    /** True only when the Play store or the Amazon store installed this app. */
    public static boolean isInstallSourceValid(Context context) {
        String installer = getInstallerPackageName(context);
        return "com.android.vending".equals(installer) || "com.amazon.venezia".equals(installer);
    }

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static float dpToPx(float dp, Resources res) {
        return dp * res.getDisplayMetrics().density;
    }

    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
