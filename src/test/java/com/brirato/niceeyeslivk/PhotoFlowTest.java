/*
 * Robolectric tests that drive the app's photo flow screen by screen. Photos come from the
 * gallery, the camera, a share or a sample. They pass through eye and iris location into the photo
 * editor and its three sub-editors, then on to save, share, the eye colour chooser and video
 * playback; the EyePoints and EyeSettings data classes are also checked. Each helper acts, then
 * idles the main looper so posted work and started activities become visible, and next() reads the
 * intent started. setUp must run before any activity builds a content URI. The runs counter is
 * shared by the AsyncTask executor and processes().
 */
package com.brirato.niceeyeslivk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PhotoFlowTest {
    /**
     * Used for cache files, the package manager, permission grants and shared preferences
     * throughout.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * processes() compares this counter before and after an action to prove exactly one run was
     * started.
     */
    int runs; // AsyncTasks started (run inline)

    /** FileProvider caches its roots statically, but each test has new storage folders. */
    static void clearFileProviderCache() throws Exception {
        // The field is private, so it is reached by reflection; if the library had no field of
        // that name, getDeclaredField would throw NoSuchFieldException and every test would fail
        // in setUp.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        // Must come first, before any activity asks FileProvider for a URI under this test's
        // folders.
        clearFileProviderCache();
        // Each task runs synchronously on the calling thread and bumps runs, so its results are
        // ready as soon as the posting code returns.
        ShadowPausedAsyncTask.overrideExecutor(r -> { runs++; r.run(); });
    }

    /**
     * Runs every message already queued on the main looper; posted clicks, results and activity
     * starts happen only here.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void until(BooleanSupplier c) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about five seconds, idling each round so work
        // finishing on other threads can post back; the final assert fails if the condition never
        // held.
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) { idle(); Thread.sleep(10); }
        assertTrue(c.getAsBoolean());
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call yields the following
     * start, or null when nothing started; tests rely on null to prove a screen stayed put.
     */
    static Intent next(Activity a) { idle(); return shadowOf(a).getNextStartedActivity(); }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        // setup() takes the activity through create, start, resume and visible, so views are laid
        // out and toolbar menus exist before the test touches them.
        T a = Robolectric.buildActivity(c, i).setup().get();
        idle();
        return a;
    }

    /**
     * Writes a w by h JPEG of one solid colour at quality 90; tests compare its bytes, so only its
     * stability matters, not its look.
     */
    File jpeg(String name, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff806040);
        File f = new File(app.getCacheDir(), name);
        try (OutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        return f;
    }

    /**
     * Registers a fake activity in another package so package manager queries for this intent find
     * a match.
     */
    void handle(Intent i) {
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = "other.app";
        r.activityInfo.name = "other.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(i, r);
    }

    static ArrayList<View> views(View root, String text) {
        ArrayList<View> vs = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case, so
        // callers needing an exact label must filter further.
        root.findViewsWithText(vs, text, View.FIND_VIEWS_WITH_TEXT);
        return vs;
    }

    /**
     * True if any view in the window contains the string; it is used for error, help and saved
     * messages.
     */
    static boolean shown(Activity a, int text) { return !views(a.getWindow().getDecorView(), a.getString(text)).isEmpty(); }

    // Taps the button showing exactly this text
    static void click(Activity a, int text) {
        String s = a.getString(text);
        for (View v : views(a.getWindow().getDecorView(), s))
            if (v instanceof Button && s.equals(((Button) v).getText().toString())) { v.performClick(); idle(); return; }
        // Reached only when no Button carries exactly this label; the label becomes the failure
        // message.
        fail(s);
    }

    // Each text shows whole on one line (Robolectric's screen is 320dp wide)
    static void whole(Activity a, int... texts) {
        for (int text : texts)
            for (View v : views(a.getWindow().getDecorView(), a.getString(text))) {
                // Each match is cast to TextView and must already be laid out, which start() and
                // idle() ensure; otherwise getLayout() has nothing to measure.
                android.text.Layout l = ((TextView) v).getLayout();
                assertTrue(a.getString(text), l.getLineCount() == 1 && l.getEllipsisCount(0) == 0);
            }
    }

    // Where the editor's photo is drawn on screen
    static RectF drawn(Activity a) {
        ImageView v = a.findViewById(R.id.editor_image);
        // Drawable bounds are in photo pixels; the image matrix maps them to view coordinates,
        // giving position and size after fit and zoom. A 640 by 480 photo fitted at scale 0.5 maps
        // to 320 by 240.
        RectF r = new RectF(v.getDrawable().getBounds());
        v.getImageMatrix().mapRect(r);
        return r;
    }

    static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // Only the action matters to the compare button, so the event sits at (1, 1) with equal
        // down and event times.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    // Home screen, photo card tapped; the source dialog shows when the permissions are granted
    ActivityHome home(boolean grant) {
        // With both permissions granted the card opens the source dialog directly; home(false)
        // leaves them denied so the screen requests them instead.
        if (grant) shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        ActivityHome h = start(ActivityHome.class, new Intent(app, ActivityHome.class));
        ((RecyclerView) h.findViewById(R.id.cardList)).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        return h;
    }

    /**
     * Item indexes as the tests use them: 0 leads to a GET_CONTENT chooser, 1 to the camera, 2 to
     * the sample picker.
     */
    void source(int item) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item); idle(); }

    Intent sample() {
        ActivityHome h = home(true);
        source(2);
        // findViewWithTag compares with equals, so the boxed 0 matches the Integer tag 0;
        // samplePhotoReachesEditorWithItsPoints shows this picks sample1.jpg.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(0).performClick();
        return next(h);
    }

    Intent shared(File f) {
        return next(start(ActivityHome.class, new Intent(Intent.ACTION_SEND).setClass(app, ActivityHome.class)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))));
    }

    static void menu(Activity a, int toolbar) {
        Menu m = ((Toolbar) a.findViewById(toolbar)).getMenu();
        // Performs the first item of a toolbar menu as a tap would; on the bottom toolbars it acts
        // as the step forward.
        m.performIdentifierAction(m.getItem(0).getItemId(), 0);
        idle();
    }

    static float[] flat(EyePoints e) {
        // Sized for two eyes of six points each, p1 to p6, as x then y, left eye first.
        float[] f = new float[24];
        int i = 0;
        for (EyePoints.Eye eye : new EyePoints.Eye[] {e.leftEye, e.rightEye})
            for (PointF p : eye.points()) { f[i++] = p.x; f[i++] = p.y; }
        return f;
    }

    static void assertLocateEyes(Intent i, File photo) throws Exception {
        assertEquals(ActivityLocateEyes.class.getName(), i.getComponent().getClassName());
        // The photo handed on must have exactly the bytes of the source, whatever path it was
        // given.
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(new File(i.getStringExtra("iin_imfile")).toPath()));
    }

    /**
     * The gallery path starts with permissions denied, so the grant round trip must run before the
     * source dialog appears.
     */
    @Test
    public void galleryPhotoReachesLocateEyes() throws Exception {
        handle(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        ActivityHome h = home(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // requestedPermissions is reused below both to grant and to answer the request.
        String[] perms = shadowOf(h).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(perms).contains("android.permission.WRITE_EXTERNAL_STORAGE"));
        shadowOf(app).grantPermissions(perms);
        // Grant results of 0 are PackageManager.PERMISSION_GRANTED, one for each of the two
        // requested permissions.
        h.onRequestPermissionsResult(shadowOf(h).getLastRequestedPermission().requestCode, perms, new int[] {0, 0});
        source(0);
        Intent chooser = next(h);
        // The screen starts a chooser wrapping the GET_CONTENT intent rather than the intent
        // itself.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File photo = jpeg("g.jpg", 320, 240);
        // Delivers the file URI as the gallery's answer to that chooser.
        shadowOf(h).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertLocateEyes(next(h), photo);
    }

    /**
     * The camera path must first show an error when the camera returns OK without writing the
     * photo, and then succeed once the output URI holds a JPEG.
     */
    @Test
    public void cameraPhotoReachesLocateEyes() throws Exception {
        handle(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        ActivityHome h = home(true);
        source(1);
        Intent cam = next(h);
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must come from the app's own FileProvider authority.
        assertEquals("com.brirato.niceeyeslivk.provider", out.getAuthority());
        shadowOf(h).receiveResult(cam, Activity.RESULT_OK, null);
        assertNull(next(h));
        assertTrue(shown(h, R.string.err_image_capture));
        File photo = jpeg("c.jpg", 320, 240);
        // Writes through the content resolver to the same URI, as a camera app would, before the
        // second identical result.
        try (OutputStream o = app.getContentResolver().openOutputStream(out)) { o.write(Files.readAllBytes(photo.toPath())); }
        shadowOf(h).receiveResult(cam, Activity.RESULT_OK, null);
        assertLocateEyes(next(h), photo);
    }

    @Test
    public void sharedImageReachesLocateEyes() throws Exception {
        File photo = jpeg("s.jpg", 320, 240);
        assertLocateEyes(shared(photo), photo);
    }

    /**
     * Sample points must equal those parsed from the .pts asset next to the image; loadFromAsset
     * returns 0 on success, as eyePointsLoadFromPtsAssetAndSurviveParcel also shows.
     */
    @Test
    public void samplePhotoReachesEditorWithItsPoints() throws Exception {
        Intent i = sample();
        assertEquals(ActivityPhotoEditor.class.getName(), i.getComponent().getClassName());
        EyePoints expected = new EyePoints();
        assertEquals(0, expected.loadFromAsset(app, "sampleimages/sample1.jpg.pts"));
        assertArrayEquals(flat(expected), flat(i.getParcelableExtra("iin_eyepts")), 0f);
        assertArrayEquals(Files.readAllBytes(new File(i.getStringExtra("iin_imfile")).toPath()),
                app.getAssets().open("sampleimages/sample1.jpg").readAllBytes());
    }

    // Drags an eye marker from one photo point to another
    static void drag(ImageViewLocateEyes c, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Positions are fractions of the photo, scaled to photo pixels and then mapped to view
        // coordinates. On 640 by 480, (0.65, 0.4) becomes (416, 192) before mapping. The down,
        // single move and up share one timestamp.
        float[] p = {x0 * c.imageWidth, y0 * c.imageHeight, x1 * c.imageWidth, y1 * c.imageHeight};
        c.getImageMatrix().mapPoints(p);
        c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
        c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p[2], p[3], 0));
    }

    /**
     * With no drags, markers start at x 0.35 and 0.65 with y 0.4, as
     * locateIrisBuildsEyePointsForTheEditor shows.
     */
    @Test
    public void locateEyesRefusesCloseMarkersAndPassesOrderedPoints() throws Exception {
        ActivityLocateEyes a = start(ActivityLocateEyes.class, shared(jpeg("e.jpg", 640, 480)));
        ImageViewLocateEyes c = a.findViewById(R.id.canvas);
        assertTrue(c.imageWidth > 0);
        // Moves the marker at 0.65 to 0.352, about 1.3 pixels from the other on a 640 wide photo,
        // so Next must refuse with err_eyedist and start nothing.
        drag(c, 0.65f, 0.4f, 0.352f, 0.4f);
        menu(a, R.id.toolbar_bottom_eyeloc);
        assertEquals(a.getString(R.string.err_eyedist), ShadowToast.getTextOfLatestToast());
        assertNull(next(a));
        // Drags from 0.35 to (0.9, 0.45); whichever marker is grabbed, the markers end at 0.352
        // and 0.9, and the left point must be the smaller x.
        drag(c, 0.35f, 0.4f, 0.9f, 0.45f);
        menu(a, R.id.toolbar_bottom_eyeloc);
        Intent i = next(a);
        assertEquals(ActivityLocateIris.class.getName(), i.getComponent().getClassName());
        assertEquals(a.getIntent().getStringExtra("iin_imfile"), i.getStringExtra("iin_imfile"));
        PointF l = i.getParcelableExtra("iin_leyept"), r = i.getParcelableExtra("iin_reyept");
        // A tolerance of 0.005 is about 3 pixels across 640.
        assertArrayEquals(new float[] {0.352f, 0.4f, 0.9f, 0.45f}, new float[] {l.x, l.y, r.x, r.y}, 0.005f);
    }

    @Test
    public void locateEyesTipsShowOnFirstLoadAndFromHelp() throws Exception {
        Intent i = shared(jpeg("t.jpg", 320, 240));
        ActivityLocateEyes a = start(ActivityLocateEyes.class, i);
        // The tips fragment shows on the first start; a second start of the same intent must not
        // show it, so the flag persists between activities within the test.
        assertNotNull(a.getFragmentManager().findFragmentByTag("fragment_eyeloctips"));
        ActivityLocateEyes b = start(ActivityLocateEyes.class, i);
        assertNull(b.getFragmentManager().findFragmentByTag("fragment_eyeloctips"));
        // The help menu item shows the tips again on demand.
        shadowOf(b).clickMenuItem(R.id.action_help);
        idle();
        assertNotNull(b.getFragmentManager().findFragmentByTag("fragment_eyeloctips"));
    }

    /**
     * Runs locate eyes untouched, then taps forward twice on locate iris; the first tap only
     * advances its instruction text.
     */
    @Test
    public void locateIrisBuildsEyePointsForTheEditor() throws Exception {
        ActivityLocateEyes e = start(ActivityLocateEyes.class, shared(jpeg("i.jpg", 640, 480)));
        menu(e, R.id.toolbar_bottom_eyeloc);
        ActivityLocateIris a = start(ActivityLocateIris.class, next(e));
        whole(a, R.string.locateiris_first);
        menu(a, R.id.toolbar_bottom_irisloc);
        assertNull(next(a));
        whole(a, R.string.locateiris_second);
        menu(a, R.id.toolbar_bottom_irisloc);
        Intent i = next(a);
        assertEquals(ActivityPhotoEditor.class.getName(), i.getComponent().getClassName());
        assertEquals(e.getIntent().getStringExtra("iin_imfile"), i.getStringExtra("iin_imfile"));
        EyePoints pts = i.getParcelableExtra("iin_eyepts");
        float cx = 0.35f;
        for (EyePoints.Eye eye : new EyePoints.Eye[] {pts.leftEye, pts.rightEye}) {
            // Per eye, p1, p2 and p3 rise in x while p2 sits above p1 and p4 below it, with screen
            // y growing downward.
            assertTrue(eye.p1.x < eye.p2.x && eye.p2.x < eye.p3.x && eye.p2.y < eye.p1.y && eye.p1.y < eye.p4.y);
            assertEquals(cx, eye.p5.x, 0.002f);
            assertEquals(0.4f, eye.p5.y, 0.002f);
            assertEquals((eye.p1.y + eye.p2.y + eye.p3.y + eye.p4.y) / 4, eye.p5.y, 1e-5f);
            assertEquals(eye.p5.y, eye.p6.y, 0f);
            // The p6 offset is half the p2 to p4 span in pixels, turned into a fraction of width.
            // A span of 0.1 gives 48 pixels on a 480 high photo, 24 halved, which is 0.0375 of
            // 640.
            assertEquals((eye.p4.y - eye.p2.y) * 480 / 2 / 640, eye.p6.x - eye.p5.x, 1e-5f);
            // The second loop pass checks the right eye, centred at 0.65.
            cx = 0.65f;
        }
    }

    /**
     * Each of the three buttons must forward the image path, the sample flag and the exact points.
     */
    @Test
    public void editorStartOpensEachEditorWithTheSameExtras() {
        Intent in = sample();
        ActivityPhotoEditor a = start(ActivityPhotoEditor.class, in);
        int[] buttons = {R.string.photoeditor_eyecolor, R.string.photoeditor_eyeshadow, R.string.photoeditor_background};
        Class<?>[] editors = {ActivityPhotoEditorEyeColor.class, ActivityPhotoEditorEyeShadow.class, ActivityPhotoEditorBackground.class};
        for (int k = 0; k < 3; k++) {
            click(a, buttons[k]);
            Intent i = next(a);
            assertEquals(editors[k].getName(), i.getComponent().getClassName());
            assertEquals(in.getStringExtra("iin_imfile"), i.getStringExtra("iin_imfile"));
            assertTrue(i.getBooleanExtra("iin_sample", false));
            assertArrayEquals(flat(in.getParcelableExtra("iin_eyepts")), flat(i.getParcelableExtra("iin_eyepts")), 0f);
        }
    }

    /**
     * Each call rebuilds the whole home, sample and editor chain, so every sub-editor test starts
     * from fresh screens.
     */
    Intent editor(int button) {
        ActivityPhotoEditor a = start(ActivityPhotoEditor.class, sample());
        click(a, button);
        return next(a);
    }

    // The action starts exactly one processing run
    void processes(Runnable r) {
        // The first idle lets earlier queued runs finish so they are not counted against the
        // action.
        idle();
        int n = runs;
        r.run();
        // The second idle lets work the action posted start its task before counting.
        idle();
        assertEquals(n + 1, runs);
    }

    // A slider dragged to its end and released
    static void slide(Activity a, int id) {
        SeekBar b = a.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Down and up at the right edge, halfway up, put the slider at its maximum.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, b.getWidth(), b.getHeight() / 2f, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, b.getWidth(), b.getHeight() / 2f, 0));
    }

    // A row clicked in the open list dialog
    static android.support.v7.app.AlertDialog row(int row) {
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // A click with a null view selects the row in the single-choice list while leaving the
        // dialog open; pick() then confirms with OK.
        d.getListView().performItemClick(null, row, row);
        return d;
    }

    static void pick(int row) {
        row(row).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * For each colour mode the chooser result is delivered while paused, and resume then starts
     * one run. Mode 0 colours both eyes, mode 1 only the left and mode 2 only the right.
     */
    @Test
    public void eyeColourEditorControlsChangeSettingsAndProcess() {
        ActivityController<ActivityPhotoEditorEyeColor> c =
                Robolectric.buildActivity(ActivityPhotoEditorEyeColor.class, editor(R.string.photoeditor_eyecolor)).setup();
        ActivityPhotoEditorEyeColor a = c.get();
        whole(a, R.string.btn_color, R.string.btn_mode, R.string.btn_sliders, R.string.dialog_btn_save, R.string.menu_share);
        RectF fitted = drawn(a);
        View image = a.findViewById(R.id.editor_image);
        // Fit-centre sizing means the larger of the width and height ratios is exactly 1.
        assertEquals(1f, Math.max(fitted.width() / image.getWidth(), fitted.height() / image.getHeight()), 1e-3f);
        EyeSettings s = a.eyeSettings;
        int[][] picks = {{1, 3}, {0, 4}, {0, 5}}, colors = {{1, 3, 1, 3}, {0, 4, 1, 3}, {0, 4, 0, 5}};
        for (int mode = 0; mode < 3; mode++) {
            if (mode > 0) { click(a, R.string.btn_mode); pick(mode); }
            assertEquals(mode, s.colorMode);
            click(a, R.string.btn_color);
            Intent ch = next(a);
            assertEquals(ActivityChooserEyeColor.class.getName(), ch.getComponent().getClassName());
            // Pausing before receiveResult follows the real order, where the result arrives before
            // onResume and resume triggers processing.
            c.pause();
            shadowOf(a).receiveResult(ch, Activity.RESULT_OK, new Intent().putExtra("eyeset", picks[mode][0]).putExtra("eyeid", picks[mode][1]));
            processes(c::resume);
            assertArrayEquals(colors[mode], new int[] {s.leftColor[0], s.leftColor[1], s.rightColor[0], s.rightColor[1]});
            // Processing must not change where the photo is fitted.
            assertEquals(fitted, drawn(a));
        }
        a.photoAttacher.setScale(2f); // the user's zoom stays through the compare button
        RectF zoomed = drawn(a);
        assertEquals(2 * fitted.width(), zoomed.width(), 1e-3f);
        View compare = a.findViewById(R.id.buttonFloating);
        touch(compare, MotionEvent.ACTION_DOWN);
        assertEquals(zoomed, drawn(a));
        touch(compare, MotionEvent.ACTION_UP);
        assertEquals(zoomed, drawn(a));
        // The mode 2 help stays on screen because mode 2 was chosen last.
        assertTrue(shown(a, R.string.mode_righteye_help));
        click(a, R.string.btn_sliders);
        processes(() -> slide(a, R.id.seekbar_blend));
        processes(() -> slide(a, R.id.seekbar_size));
        // At full travel, blend reaches 1 and size reaches 1.7.
        assertArrayEquals(new float[] {1f, 1.7f}, new float[] {s.irisBlend, s.irisSize}, 1e-5f);
        processes(() -> click(a, R.string.btn_reset));
        // Reset restores the blend and size defaults exactly, so the tolerance is zero.
        assertArrayEquals(new float[] {0.5f, 1f}, new float[] {s.irisBlend, s.irisSize}, 0f);
    }

    @Test
    public void eyeShadowEditorControlsChangeSettingsAndProcess() {
        ActivityPhotoEditorEyeShadow a = start(ActivityPhotoEditorEyeShadow.class, editor(R.string.photoeditor_eyeshadow));
        whole(a, R.string.btn_shape, R.string.btn_color, R.string.btn_sliders);
        EyeSettings s = a.eyeSettings;
        // The shape dialog is already open on start; tapping the view tagged 2 sets shape 2 with
        // one run.
        processes(() -> ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(2).performClick());
        assertEquals(2, s.shadowShape);
        click(a, R.string.btn_color);
        // The swatch is the second child of the first child in the dialog's custom area; its
        // ColorDrawable colour must become shadowColor.
        View swatch = ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(1);
        processes(swatch::performClick);
        assertEquals(((ColorDrawable) swatch.getBackground()).getColor(), s.shadowColor);
        click(a, R.string.btn_sliders);
        for (int id : new int[] {R.id.seekbar_blend, R.id.seekbar_size, R.id.seekbar_bright}) processes(() -> slide(a, id));
        // All three sliders at full travel give 0.95, 1.5 and 2.
        assertArrayEquals(new float[] {0.95f, 1.5f, 2f}, new float[] {s.shadowBlend, s.shadowSize, s.shadowBright}, 1e-5f);
    }

    /**
     * Choosing a new row in the background dialog starts one run. Confirming the current row
     * again, or cancelling, must leave the index and the run count as they were.
     */
    @Test
    public void backgroundEditorControlsChangeSettingsAndProcess() {
        ActivityPhotoEditorBackground a = start(ActivityPhotoEditorBackground.class, editor(R.string.photoeditor_background));
        EyeSettings s = a.eyeSettings;
        for (int row = 1; row <= 2; row++) {
            click(a, R.string.btn_background);
            int r = row;
            processes(() -> pick(r));
            assertEquals(row, s.backgroundIndex);
        }
        // Another row, then the current one again: OK keeps the current row with no new run
        int n = runs;
        click(a, R.string.btn_background);
        row(0);
        pick(2);
        assertEquals(n, runs);
        assertEquals(2, s.backgroundIndex);
        // Another row, then back: as Cancel
        click(a, R.string.btn_background);
        // cancel() behaves as the back key on the dialog.
        row(0).cancel();
        idle();
        assertEquals(2, s.backgroundIndex);
        click(a, R.string.btn_sliders);
        processes(() -> slide(a, R.id.seekbar_brightness));
        processes(() -> slide(a, R.id.seekbar_contrast));
        // Full travel gives brightness 0.25 and contrast 1.75; reset returns 0 and 1.
        assertArrayEquals(new float[] {0.25f, 1.75f}, new float[] {s.brightness, s.contrast}, 1e-5f);
        processes(() -> click(a, R.string.btn_reset));
        assertArrayEquals(new float[] {0f, 1f}, new float[] {s.brightness, s.contrast}, 0f);
    }

    @Test
    public void saveWritesJpegAndShareOffersIt() {
        ActivityPhotoEditorBackground a = start(ActivityPhotoEditorBackground.class, editor(R.string.photoeditor_background));
        // The pictures folder named after the app on external storage; assertArrayEquals fails on
        // a null listing, so the folder must exist yet stay empty after Cancel.
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/" + a.getString(R.string.app_name));
        click(a, R.string.dialog_btn_save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertArrayEquals(new String[0], dir.list());
        click(a, R.string.dialog_btn_save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decoding with options records the saved MIME type; the saved image must match the source
        // photo's width and height.
        Bitmap b = BitmapFactory.decodeFile(saved[0].getPath(), o), p = BitmapFactory.decodeFile(a.getIntent().getStringExtra("iin_imfile"));
        assertEquals("image/jpeg", o.outMimeType);
        assertArrayEquals(new int[] {p.getWidth(), p.getHeight()}, new int[] {b.getWidth(), b.getHeight()});
        assertTrue(shown(a, R.string.msg_photosaved));
        click(a, R.string.menu_share);
        // The share button starts a chooser wrapping the ACTION_SEND intent that carries the
        // image.
        Intent ch = next(a), share = ch.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri u = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI from the app's provider rather than a file path.
        assertEquals("content://com.brirato.niceeyeslivk.provider", u.getScheme() + "://" + u.getAuthority());
    }

    /**
     * Switching to tab 0 must survive recreate and be stored under tabid; tapping grid item 3 of
     * set 0 returns set 0, eye 3 and finishes.
     */
    @Test
    public void chooserReturnsTappedEyeAndKeepsItsTab() {
        ActivityPhotoEditorEyeColor e = start(ActivityPhotoEditorEyeColor.class, editor(R.string.photoeditor_eyecolor));
        click(e, R.string.btn_color);
        ActivityController<ActivityChooserEyeColor> c = Robolectric.buildActivity(ActivityChooserEyeColor.class, next(e)).setup();
        // The chooser opens on tab 1 here.
        assertEquals(1, c.get().viewPager.getCurrentItem());
        views(c.get().findViewById(R.id.tabs), e.getString(R.string.eyeset_natural)).get(0).performClick();
        c.recreate();
        idle();
        ActivityChooserEyeColor a = c.get();
        assertEquals(0, a.viewPager.getCurrentItem());
        assertEquals(0, a.getSharedPreferences(NiceEyesLiveApp.getPrefsName(a), 0).getInt("tabid", -1));
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("eyeset") == 0) ((GridView) f.getView()).performItemClick(null, 3, 3);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertArrayEquals(new int[] {0, 3}, new int[] {r.getIntExtra("eyeset", -1), r.getIntExtra("eyeid", -1)});
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoPlaybackSavesSharesAndConfirmsExit() throws Exception {
        File v = new File(app.getCacheDir(), "v.mp4");
        // The bytes are not a real video; only copying is checked, byte for byte.
        byte[] data = "not really a video".getBytes();
        Files.write(v.toPath(), data);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ActivityVideoPlayBack a = start(ActivityVideoPlayBack.class, new Intent(app, ActivityVideoPlayBack.class).putExtra("iin_vidfile", v.getPath()));
        // The first back asks for confirmation instead of finishing; the negative button keeps the
        // screen open.
        a.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing() && !a.isFinishing());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(a).clickMenuItem(R.id.action_savevideo);
        // Saving replaces videoFile with the copy's location in the app's movies folder; the copy
        // runs off the main thread, so until() waits for its length and toast.
        File saved = a.videoFile;
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES + "/" + a.getString(R.string.app_name)), saved.getParentFile());
        until(() -> saved.length() == data.length && ShadowToast.showedToast(a.getString(R.string.videosavedto) + " " + saved));
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        shadowOf(a).clickMenuItem(R.id.action_sharevideo);
        File shared = a.videoFile;
        // Sharing copies again and must hand the new path to the media scanner.
        until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(shared.getPath()));
        assertArrayEquals(data, Files.readAllBytes(shared.toPath()));
        // After save and share, back finishes at once without asking.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void eyePointsLoadFromPtsAssetAndSurviveParcel() throws Exception {
        EyePoints e = new EyePoints();
        // A missing asset must give a nonzero result.
        assertNotEquals(0, e.loadFromAsset(app, "sampleimages/missing.jpg.pts"));
        assertEquals(0, e.loadFromAsset(app, "sampleimages/sample2.jpg.pts"));
        // The .pts asset holds whitespace-separated numbers, and the first 24 are the expected
        // coordinates in flat() order.
        String[] t = new String(app.getAssets().open("sampleimages/sample2.jpg.pts").readAllBytes()).trim().split("\\s+");
        float[] f = new float[24];
        for (int i = 0; i < 24; i++) f[i] = Float.parseFloat(t[i]);
        assertArrayEquals(f, flat(e), 0f);
        Parcel p = Parcel.obtain();
        e.writeToParcel(p, 0);
        // Rewinds to the start so createFromParcel reads what writeToParcel wrote.
        p.setDataPosition(0);
        assertArrayEquals(f, flat(EyePoints.CREATOR.createFromParcel(p)), 0f);
    }

    /**
     * save(ed, true) writes only the live fields currentEye, selectedEye and blend; save(ed,
     * false) writes only the editor fields. Loading one kind must leave the other at its defaults.
     */
    @Test
    public void eyeSettingsSaveAndLoadKeepLiveAndEditorFieldsApart() {
        SharedPreferences p = app.getSharedPreferences("t", 0);
        EyeSettings s = new EyeSettings(), d = new EyeSettings(), t = new EyeSettings(), u = new EyeSettings();
        s.leftColor = new int[] {0, 2}; s.rightColor = new int[] {1, 5}; s.colorMode = 2; s.irisBlend = 0.3f; s.irisSize = 1.2f;
        s.shadowShape = 3; s.shadowColor = 0xff102030; s.shadowBlend = 0.4f; s.shadowSize = 0.8f; s.shadowBright = 1.5f;
        s.brightness = 0.1f; s.contrast = 1.3f; s.backgroundIndex = 2;
        s.currentEye = new int[] {0, 3}; s.selectedEye = new int[] {0, 4}; s.blend = 0.9f;
        SharedPreferences.Editor ed = p.edit();
        s.save(ed, true);
        ed.commit();
        t.load(p, false);
        // After a live-only save, an editor load yields default params, which proves editor fields
        // were not written.
        assertArrayEquals(d.toParams(), t.toParams(), 0f);
        t.load(p, true);
        assertArrayEquals(new float[] {0, 3, 0, 4, 0.9f}, new float[] {t.currentEye[0], t.currentEye[1], t.selectedEye[0], t.selectedEye[1], t.blend}, 0f);
        s.save(ed, false);
        ed.commit();
        // After an editor-only save, an editor load reproduces every param while currentEye stays
        // at its default.
        u.load(p, false);
        assertArrayEquals(s.toParams(), u.toParams(), 0f);
        assertEquals(2, u.colorMode);
        assertArrayEquals(d.currentEye, u.currentEye);
    }

    @Test
    public void toParamsLaysOutNaturalAndCopyEntries() {
        EyeSettings s = new EyeSettings();
        s.leftColor = new int[] {0, 2};
        s.rightColor = new int[] {1, 5};
        s.shadowColor = 0xff102030;
        EyeDatabase.EyeColorSetting n = EyeDatabase.colors.get(0).get(2), c = EyeDatabase.colors.get(1).get(5);
        assertEquals(EyeDatabase.EyeColorMode.NATURAL, n.mode);
        assertEquals(EyeDatabase.EyeColorMode.COPY, c.mode);
        // Each eye takes five slots: 1 for NATURAL or 0 for COPY, preserveBrightness as 0 or 1,
        // then centre red and the two tolerances of its first colour. Shadow colour 0xff102030
        // appears as its red, green and blue bytes 16, 32 and 48. The 0.5 and 1 match the iris
        // defaults, and 0 and 1 the brightness and contrast defaults seen in the reset tests.
        assertArrayEquals(new float[] {1, n.preserveBrightness ? 1 : 0, n.colors[0].centerRed, n.colors[0].redTolerance, n.colors[0].greenBlueTolerance,
                0, c.preserveBrightness ? 1 : 0, c.colors[0].centerRed, c.colors[0].redTolerance, c.colors[0].greenBlueTolerance,
                0.5f, 1f, 0, 16, 32, 48, 0.6f, 1f, 1f, 0f, 1f, 0}, s.toParams(), 0f);
    }
}
