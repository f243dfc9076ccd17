/*
 * Runs three photo editors and their native processing on a synthetic face, then compares saved
 * pixels with the source. open paints a 400x300 face-coloured bitmap with two iris circles, sets
 * six normalised points per eye, writes it as PNG and starts ActivityPhotoEditor with the file and
 * points. It then clicks an editor's button and builds that editor from the intent started. settle
 * waits out the editor's background task; save confirms the save dialog and decodes the file named
 * in the last media-scan broadcast. Checks use dist, the largest per-channel difference, against
 * the original kept in photo.
 */
package com.brirato.niceeyeslivk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NativePhotoTest {
    /**
     * Eye centres are (130, 150) and (270, 150) with iris radius 20; the upper and lower lid
     * points sit 24 px above and below each centre.
     */
    static final int W = 400, H = 300, CY = 150, RAD = 20, LID = 24;
    static final int[] CX = {130, 270};
    // colours RGB_565 holds exactly
    static final int FACE = Color.rgb(165, 138, 115), IRIS = Color.rgb(66, 65, 66);
    /**
     * Every point lies outside both eye regions, which span x 90 to 170 and 230 to 310; for
     * example (200, 150) is 70 px from each centre.
     */
    static final int[][] FAR = {{20, 20}, {200, 150}, {200, 280}, {380, 40}, {130, 240}};
    /**
     * Keeps the unedited source so same can compare any output pixel with it.
     */
    Bitmap photo;

    /** Eye colour editor: a COPY entry chosen in the chooser recolours both irises and nothing else. */
    @Test
    public void eyeColorEditorSavesChosenIrisColour() throws Exception {
        ActivityController<ActivityPhotoEditorEyeColor> ctl = open(ActivityPhotoEditorEyeColor.class, R.id.button_eyecolor);
        ActivityPhotoEditorEyeColor a = ctl.get();
        a.ButtonColorOnClick(null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityChooserEyeColor.class.getName(), chooser.getComponent().getClassName());
        // Stopped before the result and restarted after, the order a real return from the chooser
        // follows.
        ctl.pause().stop();
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("eyeset", 1).putExtra("eyeid", 4));
        ctl.restart().resume();
        settle();
        Bitmap out = save(a);
        float[] hsv = new float[3];
        for (int cx : CX) {
            Color.colorToHSV(out.getPixel(cx, CY), hsv);
            // The iris centre's hue must be within 12 of the chosen entry's first colour centerRed
            // value. A saturation above 0.25 shows the iris was actually coloured, not left grey.
            assertEquals(EyeDatabase.colors.get(1).get(4).colors[0].centerRed, hsv[0], 12);
            assertTrue(hsv[1] > 0.25f);
        }
        far(out);
    }

    /** Background editor: grey (row 1) + OK saves a photo with r = g = b everywhere. */
    @Test
    public void backgroundEditorGreySavesGreyPhoto() throws Exception {
        ActivityPhotoEditorBackground a = open(ActivityPhotoEditorBackground.class, R.id.button_background).get();
        a.ButtonBackgroundOnClick(null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 is grey; the positive button applies it.
        d.getListView().performItemClick(null, 1, 1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Bitmap out = save(a);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                int c = out.getPixel(x, y);
                // Every pixel must have red and blue within 6 of green.
                assertTrue(Math.abs(Color.red(c) - Color.green(c)) <= 6 && Math.abs(Color.blue(c) - Color.green(c)) <= 6);
            }
    }

    /** Eye shadow editor: shape 2 tints above both upper lids, not below the lower lids or away. */
    @Test
    public void eyeShadowEditorTintsAboveUpperLids() throws Exception {
        ActivityPhotoEditorEyeShadow a = open(ActivityPhotoEditorEyeShadow.class, R.id.button_eyeshadow).get();
        // Selects shape 2.
        a.onShapeSelected(2, 2000);
        settle();
        Bitmap out = save(a);
        int shade = new EyeSettings().shadowColor;
        for (int cx : CX) {
            // 4 px above the upper lid point (y 122) must be at least 30 closer to the shadow
            // colour than the plain face is.
            assertTrue(dist(out.getPixel(cx, CY - LID - 4), shade) < dist(FACE, shade) - 30);
            // 6 px below the lower lid point (y 180) must match the source.
            same(out, cx, CY + LID + 6);
        }
        far(out);
    }

    /** Native error codes: no photo 1, size mismatch 2, null bitmap 3, short params 4. */
    @Test
    public void nativeErrorCodes() throws Exception {
        // Order matters. Cleanup clears the stored photo so processing returns 1. Setting a 40x30
        // photo with 24 zero floats returns 0. A 20x30 bitmap gives 2, null gives 3 and 21 floats
        // gives 4. The correct call then gives 0, and the last cleanup leaves no photo behind.
        Method process = jni("jniProcess", Bitmap.class, float[].class), clean = jni("jniCleanup");
        float[] params = new EyeSettings().toParams();
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565);
        clean.invoke(null);
        assertEquals(1, process.invoke(null, b, params));
        assertEquals(0, jni("jniSetHumanImage", Bitmap.class, float[].class).invoke(null, b, new float[24]));
        assertEquals(2, process.invoke(null, Bitmap.createBitmap(20, 30, Bitmap.Config.RGB_565), params));
        assertEquals(3, process.invoke(null, null, params));
        assertEquals(4, process.invoke(null, b, new float[21]));
        assertEquals(0, process.invoke(null, b, params));
        clean.invoke(null);
    }

    private <T extends ActivityPhotoEditorBase> ActivityController<T> open(Class<T> editor, int button) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        photo = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(photo);
        c.drawColor(FACE);
        Paint p = new Paint();
        p.setColor(IRIS);
        EyePoints pts = new EyePoints();
        EyePoints.Eye[] eyes = {pts.leftEye, pts.rightEye};
        for (int e = 0; e < 2; e++) {
            int x = CX[e];
            c.drawCircle(x, CY, RAD, p);
            PointF[] q = {eyes[e].p1, eyes[e].p2, eyes[e].p3, eyes[e].p4, eyes[e].p5, eyes[e].p6};
            // Per eye: left corner, top lid, right corner, bottom lid, centre and iris edge, each
            // divided by W and H. The left eye's top lid is (130/400, 126/300) = (0.325, 0.42).
            int[] xy = {x - 40, CY, x, CY - LID, x + 40, CY, x, CY + LID, x, CY, x + RAD, CY};
            for (int i = 0; i < 6; i++) q[i].set(xy[2 * i] / (float) W, xy[2 * i + 1] / (float) H);
        }
        File f = new File(app.getFilesDir(), "face.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        Intent in = new Intent(app, ActivityPhotoEditor.class).putExtra("iin_imfile", f.getPath()).putExtra("iin_eyepts", pts);
        Activity start = Robolectric.buildActivity(ActivityPhotoEditor.class, in).setup().get();
        start.findViewById(button).performClick();
        // Built from the intent the photo editor started, so its photo and point extras reach the
        // editor.
        ActivityController<T> ctl = Robolectric.buildActivity(editor, shadowOf(start).getNextStartedActivity()).setup();
        settle();
        return ctl;
    }

    /** Runs posted clicks, waits for the editor task queued on AsyncTask's serial executor, then runs its onPostExecute. */
    private static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // The marker runs on SERIAL_EXECUTOR only after tasks already queued there, so the latch
        // opens once the editor's task is done; a 30-second wait bounds a hang.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Delivers the onPostExecute the finished task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap save(ActivityPhotoEditorBase a) {
        a.ButtonSaveOnClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The most recent broadcast must be the media scan; its data path is the saved file.
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        return BitmapFactory.decodeFile(scan.getData().getPath());
    }

    private void far(Bitmap out) {
        for (int[] p : FAR) same(out, p[0], p[1]);
    }

    private void same(Bitmap out, int x, int y) {
        assertTrue(x + "," + y, dist(out.getPixel(x, y), photo.getPixel(x, y)) <= 6);
    }

    /**
     * Chebyshev distance over red, green and blue, ignoring alpha; two colours differing by 3, 8
     * and 1 give 8.
     */
    private static int dist(int a, int b) {
        return Math.max(Math.abs(Color.red(a) - Color.red(b)),
                Math.max(Math.abs(Color.green(a) - Color.green(b)), Math.abs(Color.blue(a) - Color.blue(b))));
    }

    private static Method jni(String name, Class<?>... types) throws Exception {
        Method m = ActivityPhotoEditorBase.class.getDeclaredMethod(name, types);
        // The jni methods are private; they are invoked with a null target, so they are static.
        m.setAccessible(true);
        return m;
    }
}
