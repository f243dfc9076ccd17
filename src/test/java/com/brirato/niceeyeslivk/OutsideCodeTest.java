/*
 * Covers home and viewer behaviour that depends on the world outside the app: installed packages,
 * install source, mail handlers, the media store, the file provider and ad loading. It also checks
 * the vyslib helpers for loading, copying and downloading images. home builds ActivityHome from a
 * launcher intent and drains the main looper so posted dialogs and ad callbacks have run. shows
 * searches a view tree for a text, jpeg writes a blank JPEG of a given size, and viewer opens
 * ActivityImageViewer on a file through the inimfile extra.
 */
package com.brirato.niceeyeslivk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.brirato.vyslib.AssetUtils;
import com.brirato.vyslib.FileUtils;
import com.brirato.vyslib.ImageDownloadTask;
import com.brirato.vyslib.ImageLoader;
import com.brirato.vyslib.ImageResult;
import com.brirato.vyslib.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OutsideCodeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<ActivityHome> home() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityHome.class);
        ActivityController<ActivityHome> c = Robolectric.buildActivity(ActivityHome.class, launch).setup();
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the string, ignoring case, anywhere under root.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static File jpeg(File f, int w, int h) throws Exception {
        // Creates missing parent folders so the stream can open; folders that already exist are
        // fine.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The new bitmap is all zero and JPEG drops alpha, so the file is a black image.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private ActivityImageViewer viewer(File f) {
        Intent i = new Intent(app, ActivityImageViewer.class).putExtra("inimfile", f.getAbsolutePath());
        return Robolectric.buildActivity(ActivityImageViewer.class, i).setup().get();
    }

    /** Home lists two feature cards and the ad card of an app not installed; its dialog's Download opens the store. */
    @Test
    public void homeCardsAndAdCardOpensStore() {
        ActivityHome home = home().get();
        String name = home.getString(R.string.app_name_face28), pkg = home.getString(R.string.app_url_face28);
        RecyclerView list = home.findViewById(R.id.cardList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2400);
        // Three items: the two feature cards plus the ad card, whose package is not installed yet.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(shows(list.getChildAt(2), name));
        list.getChildAt(2).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(name, shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + pkg, store.getDataString());

        PackageInfo installed = new PackageInfo();
        installed.packageName = pkg;
        // Once the package is installed, a freshly built home leaves out the ad card, so two items
        // remain.
        shadowOf(app.getPackageManager()).installPackage(installed);
        RecyclerView list2 = home().get().findViewById(R.id.cardList);
        assertEquals(2, list2.getAdapter().getItemCount());
    }

    /** A store install shows no dialog; a bad installer gets the exit dialog, whose button finishes home. */
    @Test
    public void badInstallerDialogFinishes() {
        String pkg = app.getPackageName();
        // With this installer source no dialog appears.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(pkg, "com.android.vending", "com.android.vending");
        home();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With this installer source, the illegal-install dialog shows on the next home.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(pkg, "com.aptoide.pm", "com.aptoide.pm");
        ActivityHome home = home().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.dialog_msg_illegalinstall), shadowOf(d).getMessage().toString());
        // Home keeps running until the dialog's button is pressed.
        assertFalse(home.isFinishing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    /** About's e-mail button: a snackbar while no app sends mail, then a chooser of ACTION_SEND to the address. */
    @Test
    public void aboutEmailSnackbarThenChooser() throws Exception {
        ActivityHome home = home().get();
        shadowOf(home).clickMenuItem(R.id.action_hate);
        View email = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnEmail);
        email.performClick();
        idle();
        // No activity handles the send intent yet, so nothing is started and the error text shows
        // inside the window.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(shows(home.getWindow().getDecorView(), home.getString(R.string.err_no_emailintent)));

        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        // ACTION_SEND with type plain/text and the DEFAULT category, so resolving the e-mail
        // intent finds the registered activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "plain/text");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        email.performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {home.getString(R.string.email_address)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** Love-app menu: the dialog's Rate button opens this app's store page. */
    @Test
    public void loveAppRateOpensStorePage() {
        ActivityHome home = home().get();
        shadowOf(home).clickMenuItem(R.id.action_love);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Rate opens this app's own store page.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
    }

    /** A launcher start on top of an existing task finishes at once. */
    @Test
    public void secondLauncherStartFinishes() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityHome.class);
        ActivityController<ActivityHome> c = Robolectric.buildActivity(ActivityHome.class, launch);
        // Must be set before create so onCreate sees that home is not the task's root; only create
        // runs.
        shadowOf(c.get()).setIsTaskRoot(false);
        ActivityHome home = c.create().get();
        assertTrue(home.isFinishing());
    }

    /** Viewer delete removes the photo and its MediaStore row and closes the viewer. */
    @Test
    public void viewerDeleteRemovesFileAndRow() throws Exception {
        // Registers the fake media provider under MediaStore's authority so insert, query and
        // delete go through it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_1.jpg");
        v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Test");
        Uri row = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        File f;
        // The DATA column holds the file path the provider gave the row; a real JPEG is written
        // there.
        try (Cursor c = app.getContentResolver().query(row, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            f = jpeg(new File(c.getString(0)), 64, 48);
        }
        ActivityImageViewer viewer = viewer(f);
        shadowOf(viewer).clickMenuItem(R.id.action_deleteimage);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(f.exists());
        assertTrue(viewer.isFinishing());
        try (Cursor c = app.getContentResolver().query(row, null, null, null, null)) {
            // The row is deleted as well as the file, so the query finds 0 rows.
            assertEquals(0, c.getCount());
        }
    }

    /** Viewer info shows the path; share starts a chooser with the photo's FileProvider uri. */
    @Test
    public void viewerInfoAndShare() throws Exception {
        PhotoFlowTest.clearFileProviderCache();
        File f = jpeg(StorageUtils.createSaveFile(app, "Test"), 64, 48);
        ActivityImageViewer viewer = viewer(f);
        shadowOf(viewer).clickMenuItem(R.id.action_info);
        // The info message ends with a space and the absolute path.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(" " + f.getAbsolutePath()));
        shadowOf(viewer).clickMenuItem(R.id.action_shareimage);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The share uri must use the content scheme and this app's provider authority.
        assertEquals("com.brirato.niceeyeslivk.provider", uri.getAuthority());
    }

    /** After the native ad fails to load, onResume requests it again; the slot stays empty. */
    @Test
    public void adSlotRequestsAgainAfterFailure() {
        ActivityController<ActivityHome> c = home();
        // By the time home returns, the first ad request has already logged one load failure.
        assertEquals(1, adFailures());
        c.pause().resume();
        idle();
        assertEquals(2, adFailures());
        // After the second failure, the placeholder still has no children.
        assertEquals(0, ((LinearLayout) c.get().findViewById(R.id.adPlaceHolder)).getChildCount());
    }

    private static long adFailures() {
        // Counts entries under the ActivityHome tag whose message contains LoadFail.
        return ShadowLog.getLogsForTag("ActivityHome").stream().filter(l -> l.msg.contains("LoadFail")).count();
    }

    /** loadBitmap keeps within its pixel and side limits (-1: none) and reports a missing file. */
    @Test
    public void loadBitmapLimitsAndMissingFile() throws Exception {
        String p = jpeg(new File(app.getCacheDir(), "big.jpg"), 400, 300).getPath();
        // -1 for both limits means no cap, so the full 400 px width loads with status 1000.
        ImageResult r = ImageLoader.loadBitmap(p, null, -1, -1, false, Bitmap.Config.ARGB_8888);
        assertEquals(1000, r.status);
        assertEquals(400, r.bitmap.getWidth());
        // A 10000-pixel cap forces 400x300 = 120000 pixels to shrink.
        r = ImageLoader.loadBitmap(p, null, 10000, -1, false, Bitmap.Config.ARGB_8888);
        assertEquals(1000, r.status);
        assertTrue(r.bitmap.getWidth() * r.bitmap.getHeight() <= 10000);
        // A 100 px side cap bounds the longer side, 400, to 100 or less.
        r = ImageLoader.loadBitmap(p, null, -1, 100, false, Bitmap.Config.ARGB_8888);
        assertTrue(Math.max(r.bitmap.getWidth(), r.bitmap.getHeight()) <= 100);
        // A missing file gives a status other than 1000 and no bitmap.
        r = ImageLoader.loadBitmap(p + ".gone", null, -1, -1, false, Bitmap.Config.ARGB_8888);
        assertNotEquals(1000, r.status);
        assertNull(r.bitmap);
    }

    /** copyFile / copyAsset: 0 copied, 1 source missing, 2 destination not writable. */
    @Test
    public void copyFailureCodes() throws Exception {
        File dir = app.getCacheDir();
        // The no/dir parent is never created, so the destination cannot be written.
        String dst = new File(dir, "copy.jpg").getPath(), bad = new File(dir, "no/dir/copy.jpg").getPath();
        String src = jpeg(new File(dir, "src.jpg"), 8, 8).getPath();
        assertEquals(0, FileUtils.copyFile(src, dst));
        assertEquals(1, FileUtils.copyFile(src + ".gone", dst));
        assertEquals(2, FileUtils.copyFile(src, bad));
        // A missing asset gives 1; a real asset to the bad destination gives 2.
        assertEquals(1, AssetUtils.copyAsset("sampleimages/none.jpg", dst, app));
        assertEquals(2, AssetUtils.copyAsset("sampleimages/sample1.jpg", bad, app));
    }

    /** A download from an unreadable uri fails; home deletes the partial file, tells the user and stays. */
    @Test
    public void failedDownloadDeletesPartialFile() throws Exception {
        ActivityHome home = home().get();
        // Stands in for a partly downloaded file at the download's target path.
        File part = jpeg(new File(StorageUtils.getStorageDir("working", home), "human.jpg"), 8, 8);
        Uri gone = Uri.fromFile(new File(home.getCacheDir(), "gone.jpg"));
        // Home is passed as both the context and the listener that hears the failure.
        new ImageDownloadTask(home, gone, part.getPath(), home).execute();
        // Polls up to 200 times 10 ms, about 2 seconds, idling the main looper so the task's
        // main-thread callback can run and delete the file.
        for (int i = 0; i < 200 && part.exists(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(part.exists());
        assertEquals(home.getString(R.string.faileddownload), ShadowToast.getTextOfLatestToast());
        // No activity is started and home is not finishing: a failed download leaves the user on
        // home.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }
}
