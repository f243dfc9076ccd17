/*
 * Drives the live screen end to end with shadow cameras. live registers the cameras, taps home's
 * live card, answers the permission request and builds ActivityLive from the intent home starts;
 * surface then fires the preview holder's callbacks. Tests feed synthetic NV21 frames through
 * frame. They check the overlay, photo capture and its orientation, the storage-permission flow,
 * recording, camera switching, resolution and eye persistence in the prefs, the missing-camera
 * dialogs and the encoder's failure code. assertNoErrors fails on any ERROR entry logged under the
 * ActivityLive tag. Cameras must be registered before home is built, and surface events must come
 * after setup.
 */
package com.brirato.niceeyeslivk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.brirato.niceeyeslivk.video.VideoEncoder;
import com.brirato.vyslib.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * Passed to live as varargs where the position is the camera id, so live(BACK, FRONT) gives id
     * 0 back and id 1 front.
     */
    static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK, FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** Registers cameras (facing per id), taps the home's live card, grants its permissions, starts the live screen and its surface. */
    static ActivityController<ActivityLive> live(int... facings) {
        // Clears earlier registrations so only the ids given here exist.
        ShadowCamera.clearCameraInfo();
        for (int i = 0; i < facings.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[i];
            // Front sensors get 270 and back sensors 90; the mirrored-capture test depends on the
            // front value being 270.
            info.orientation = facings[i] == FRONT ? 270 : 90;
            ShadowCamera.addCameraInfo(i, info);
        }
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        RecyclerView cards = home.findViewById(R.id.cardList);
        cards.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 480, 1600);
        // Child 1 is the live card, as HomeStartTest asserts.
        cards.getChildAt(1).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(home).getLastRequestedPermission();
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // assertArrayEquals compares order, so the request must list CAMERA before RECORD_AUDIO.
        assertArrayEquals(perms, req.requestedPermissions);
        // Grants in the shadow application first, so permission checks made inside the callback
        // agree with the {0, 0} (granted) results passed to it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        home.onRequestPermissionsResult(req.requestCode, perms, new int[] {0, 0});
        // The live screen is built from this exact intent, so any extras home puts on it reach
        // ActivityLive.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityLive.class.getName(), intent.getComponent().getClassName());
        return surface(Robolectric.buildActivity(ActivityLive.class, intent).setup());
    }

    static ActivityController<ActivityLive> surface(ActivityController<ActivityLive> c) {
        // Sends surfaceCreated to every registered callback, then a 1080x1920 RGBA surfaceChanged,
        // as a real SurfaceView would once shown.
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(c.get().previewView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : h.getCallbacks()) cb.surfaceCreated(h);
        h.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
        return c;
    }

    /** Delivers one mid-grey NV21 preview frame the way the camera controller does. */
    static void frame(ActivityLive a) {
        // NV21 is a full Y plane plus interleaved VU at half width and half height, so w*h*3/2
        // bytes; for 640x480 that is 307200 + 153600 = 460800.
        byte[] f = new byte[a.frameWidth * a.frameHeight * 3 / 2];
        // Y at 128 is mid-grey and chroma at 128 is neutral, so the frame decodes to grey.
        Arrays.fill(f, (byte) 128);
        a.onFrameAvailable(f);
        // Runs the UI work the frame handler posts to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertNoErrors() {
        // The log message is the failure message, so a failing test shows the error text.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("ActivityLive"))
            assertNotEquals(l.msg, Log.ERROR, l.type);
    }

    static File pictures(Context c) {
        // Resolves to external storage /Pictures/<app_name>, where captures are expected.
        return new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), c.getString(R.string.app_name));
    }

    static int count(File dir) {
        String[] n = dir.list();
        // list gives null for a missing folder, which counts as 0 files.
        return n == null ? 0 : n.length;
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(NiceEyesLiveApp.getPrefsName(c), Context.MODE_PRIVATE);
    }

    /** Live card -> live screen on the front camera at the nearest size; a frame goes through the native code and shows the no-face overlay. */
    @Test
    public void liveCardStartsPreviewThroughNativeCode() {
        ActivityLive a = live(BACK, FRONT).get();
        // Id 1 is the front camera here, so the screen defaults to front; 640x480 is the size it
        // picked.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(640, a.frameWidth);
        assertEquals(480, a.frameHeight);
        // Hidden first, so seeing it visible afterwards proves the frame handler set it.
        a.trackingOverlay.setVisibility(View.GONE);
        frame(a);
        assertEquals(View.VISIBLE, a.trackingOverlay.getVisibility());
        assertTrue(a.trackingOverlay.getDrawable().getIntrinsicWidth() > 0);
        assertNoErrors();
    }

    /** Capture: the next frame is saved as a JPEG in Pictures, the thumbnail shows, and its tap opens the image viewer on it. */
    @Test
    public void captureSavesJpegAndThumbOpensViewer() {
        // WRITE is granted before start, so the capture saves at once without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        ActivityLive a = live(BACK, FRONT).get();
        // The click only arms the capture; the frame delivered next is the one saved.
        a.findViewById(R.id.imagetileCamera).performClick();
        frame(a);
        View thumb = a.findViewById(R.id.capturethumb);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        thumb.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityImageViewer.class.getName(), i.getComponent().getClassName());
        File f = new File(i.getStringExtra("inimfile"));
        assertEquals(pictures(a), f.getParentFile());
        BitmapFactory.Options o = new BitmapFactory.Options();
        Bitmap b = BitmapFactory.decodeFile(f.getPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        // The 640x480 sensor frame is saved 480 wide and 640 tall, a quarter turn; the centre
        // pixel's low byte must be within 3 of the grey input.
        assertEquals(480, b.getWidth());
        assertEquals(640, b.getHeight());
        assertEquals(128, b.getPixel(240, 320) & 0xff, 3);
        assertNoErrors();
    }

    /** Front camera with the display turned to 90: the captured photo is the mirrored (selfie) view the right way up. */
    @Test
    public void frontCameraLandscapeCaptureIsMirroredUpright() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // Set before the activity is built so the live screen reads the turned display from its
        // start.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        ActivityLive a = live(BACK, FRONT).get();
        a.findViewById(R.id.imagetileCamera).performClick();
        int w = a.frameWidth, h = a.frameHeight;
        byte[] f = new byte[w * h * 3 / 2];
        // Only the chroma is set to neutral 128; the Y plane stays 0, so the image is black.
        Arrays.fill(f, w * h, f.length, (byte) 128);
        // Each of the first 40 rows gets 40 bytes of 255, a 40x40 white square at the sensor's top
        // left.
        for (int y = 0; y < 40; y++) Arrays.fill(f, y * w, y * w + 40, (byte) 255); // white at the sensor's (0, 0)
        a.onFrameAvailable(f);
        shadowOf(Looper.getMainLooper()).idle();
        // The first file listed is taken as this capture.
        Bitmap b = BitmapFactory.decodeFile(pictures(a).listFiles()[0].getPath());
        // Width equals the frame width, so the 270 sensor turn and 90 display turn cancel to no
        // rotation.
        assertEquals(w, b.getWidth());
        // sensor at 270 + display at 90: the sensor's frame is upright, so its mirror has the corner top right
        assertEquals(255, b.getPixel(w - 10, 10) & 0xff, 8);
        // The bottom-left stays black, ruling out a result where the corner moved down; the
        // tolerance of 8 absorbs JPEG error.
        assertEquals(0, b.getPixel(10, h - 10) & 0xff, 8);
    }

    /** Capture without storage permission asks for it (10201): denied saves nothing, granted saves the JPEG. */
    @Test
    public void capturePermissionDeniedThenGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
        ActivityLive a = live(BACK, FRONT).get();
        // Counted first because the folder may already hold files.
        int before = count(pictures(a));
        a.findViewById(R.id.imagetileCamera).performClick();
        // With WRITE denied, this capture frame leads to the storage request instead of a save.
        frame(a);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(10201, req.requestCode);
        assertArrayEquals(new String[] {WRITE}, req.requestedPermissions);
        // A denied result must leave the file count unchanged and the thumbnail hidden.
        a.onRequestPermissionsResult(10201, req.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        View thumb = a.findViewById(R.id.capturethumb);
        assertEquals(before, count(pictures(a)));
        assertEquals(View.GONE, thumb.getVisibility());
        // After the grant, the granted result alone saves the held capture; no new frame is sent,
        // yet the count rises by 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        a.onRequestPermissionsResult(10201, req.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(before + 1, count(pictures(a)));
        assertEquals(View.VISIBLE, thumb.getVisibility());
    }

    /** Video: the first click records, frames are encoded, the second click opens playback on a non-empty tmp.mp4. */
    @Test
    public void recordingOpensPlaybackOnMp4() {
        ActivityLive a = live(BACK, FRONT).get();
        View video = a.findViewById(R.id.imagetileVideo), camera = a.findViewById(R.id.imagetileCamera);
        // A folder named tmp.mp4 with a child x occupies the output path, so the encoder cannot
        // open it as a file.
        File blocked = new File(new File(StorageUtils.getStorageDir("videos", a), "tmp.mp4"), "x");
        assertTrue(blocked.mkdirs());
        video.performClick(); // the encoder can't open tmp.mp4: no recording starts
        assertFalse(a.recording);
        assertEquals(View.VISIBLE, camera.getVisibility());
        // Child first, then the folder, since a non-empty folder cannot be deleted; both must
        // succeed.
        assertTrue(blocked.delete() && blocked.getParentFile().delete());
        video.performClick();
        assertTrue(a.recording);
        // The photo button hides while recording and returns when recording stops.
        assertEquals(View.GONE, camera.getVisibility());
        for (int n = 0; n < 3; n++) frame(a);
        video.performClick();
        assertFalse(a.recording);
        assertEquals(View.VISIBLE, camera.getVisibility());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityVideoPlayBack.class.getName(), i.getComponent().getClassName());
        File f = new File(i.getStringExtra("iin_vidfile"));
        assertEquals("tmp.mp4", f.getName());
        assertTrue(f.length() > 0);
        assertNoErrors();
    }

    /** Switch camera flips front/back; the resolution dialog restarts with the chosen size, which the prefs keep for the next start. */
    @Test
    public void switchCameraAndResolutionKeptInPrefs() {
        ActivityController<ActivityLive> c = live(BACK, FRONT);
        ActivityLive a = c.get();
        // From the front default this switches to the back camera, id 0.
        shadowOf(a).clickMenuItem(R.id.action_switchcam);
        assertFalse(a.frontCamera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        shadowOf(a).clickMenuItem(R.id.action_videosize);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_resolutions_title), shadowOf(d).getTitle().toString());
        // Item 1 yields 320x240 here; the dialog closes and the camera restarts at that size.
        shadowOf(d).clickOnItem(1);
        assertFalse(d.isShowing());
        assertEquals(320, a.frameWidth);
        assertEquals(240, a.frameHeight);
        // Stopping writes the prefs; cambackW and cambackH hold the back camera's chosen size.
        c.pause().stop();
        assertEquals(320, prefs(a).getInt("cambackW", 0));
        assertEquals(240, prefs(a).getInt("cambackH", 0));
        // A fresh activity from the same intent reads the prefs back, so it starts on the back
        // camera at 320 wide.
        ActivityLive b = surface(Robolectric.buildActivity(ActivityLive.class, c.getIntent()).setup()).get();
        assertFalse(b.frontCamera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(320, b.frameWidth);
    }

    /** No camera registered: the no-front-camera dialog shows, and its positive button switches to the back camera. */
    @Test
    public void noCameraDialogSwitchesCamera() {
        // No facings registers no cameras, so opening the default front camera fails and its
        // dialog shows.
        ActivityLive a = live().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.alert_nocameraFront_title), shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the switch posted by the button; the back camera is missing too, so the back-camera
        // dialog follows.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.frontCamera);
        assertEquals(a.getString(R.string.alert_nocameraBack_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** The eye chooser's result (request 322, eyeset/eyeid) becomes the live eye and is kept in the prefs on stop. */
    @Test
    public void eyeChooserResultKeptInPrefs() {
        ActivityController<ActivityLive> c = live(BACK, FRONT);
        ActivityLive a = c.get();
        a.findViewById(R.id.imagetileEyeColor).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(322, r.requestCode);
        assertEquals(ActivityChooserEyeColor.class.getName(), r.intent.getComponent().getClassName());
        // receiveResult routes to the activity's result handler; eyeset 0 and eyeid 3 become
        // currentEye {0, 3}.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("eyeset", 0).putExtra("eyeid", 3));
        assertArrayEquals(new int[] {0, 3}, a.eyeSettings.currentEye);
        // A frame with the new eye must go through without error logs.
        frame(a);
        assertNoErrors();
        c.pause().stop();
        // A fresh EyeSettings loaded from the prefs shows the stop persisted the chosen eye.
        EyeSettings s = new EyeSettings();
        s.load(prefs(a), true);
        assertArrayEquals(new int[] {0, 3}, s.currentEye);
    }

    /** VideoEncoder.prepare reports 4 when the output file can't be opened. */
    @Test
    public void encoderPrepareFailsOnUnwritablePath() {
        // The missing folder is never created, so the file cannot be opened and prepare returns 4.
        File path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing/tmp.mp4");
        assertEquals(4, new VideoEncoder().prepare(64, 48, path.getPath()));
    }
}
