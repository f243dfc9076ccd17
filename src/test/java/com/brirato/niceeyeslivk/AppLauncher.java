/*
 * Runs the launch check as a standalone command. main takes the output path, runs only
 * Start.launch through JUnit and turns the result into the exit status. Inside Robolectric, launch
 * resolves the package's LAUNCHER activity, builds it through setup and drains the main looper. It
 * then measures, lays out and draws the decor view at display size into a PNG, and printTexts
 * walks the visible view tree printing each text. pngPath is static state that main must set
 * before the run starts, because launch reads it.
 */
package com.brirato.niceeyeslivk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command: starts the app in Robolectric as Android does (the manifest's Application
 * class, then its LAUNCHER activity), writes the screen to a PNG and prints the texts on it.
 */
public class AppLauncher {
    /**
     * Relative to the working directory; the first command-line argument replaces it.
     */
    static String pngPath = "target/start-screen.png";

    public static void main(String[] args) {
        if (args.length > 0) pngPath = args[0];
        Result result = new JUnitCore().run(Request.method(Start.class, "launch"));
        // The exit status is 0 only when the run had no failures, otherwise 1; every failure's
        // full trace goes to stderr first.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void launch() throws Exception {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // If the manifest has no launcher activity, info is null and the next line throws, so
            // the run fails with status 1.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
            // Makes the intent explicit, so the activity receives the same launch intent Android
            // would give it.
            launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            // Runs the tasks posted during startup so their content is on screen before drawing.
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            int w = activity.getResources().getDisplayMetrics().widthPixels;
            int h = activity.getResources().getDisplayMetrics().heightPixels;
            // EXACTLY specs at the display size give the decor view its full size; without this
            // measure and layout pass every view has zero size and nothing is drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(pngPath)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getName()
                    + " and " + cls.getName() + "; screen written to " + pngPath);
            printTexts(root);
        }

        static void printTexts(View view) {
            // A hidden or gone view skips its whole subtree, even children that are themselves
            // visible.
            if (view.getVisibility() != View.VISIBLE) return;
            // Empty texts are skipped; the others print with a two-space indent in depth-first
            // tree order.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println("  " + ((TextView) view).getText());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
