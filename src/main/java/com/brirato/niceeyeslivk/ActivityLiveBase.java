/*
 * Runs a live camera preview whose frames are handed to native code for processing and drawing
 * onto a SurfaceView, with photo capture, video recording, camera switching and preview resolution
 * choice. onResume starts the camera through CameraController, and each preview frame then arrives
 * in onFrameAvailable. There the frame is passed to the subclass's processFrame, then any pending
 * capture is done, the tracking overlay is updated and the frame is encoded while recording. The
 * flags resizePending, captureRequested and recording are set by surface callbacks, the
 * orientation listener and button handlers, and are read on the next frame. Per-camera resolutions
 * and the chosen camera are loaded in onCreate and saved in onStop.
 */
package com.brirato.niceeyeslivk;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brirato.niceeyeslivk.video.VideoEncoder;
import com.brirato.vyslib.ImageLoader;
import com.brirato.vyslib.ImageResult;
import com.brirato.vyslib.StorageUtils;
import com.brirato.vyslib.Utils;
import com.brirato.vyslib.camera.CameraController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base for live camera screens: subclasses supply the layout, the log tag and the
 * per-frame processing.
 */
public abstract class ActivityLiveBase extends AdActivityBase implements CameraController.FrameCallback
{
	/**
	 * Loads the native library when the class loads, before any of the native methods declared
	 * below can be called.
	 */
	static
	{
		System.loadLibrary("niceeyeslive");
	}

	protected SurfaceView previewView;
	RelativeLayout videoTile;
	ImageView videoIcon;
	RelativeLayout cameraTile;
	RelativeLayout eyeColorTile;
	ImageView trackingOverlay;
	/**
	 * Output rotation in degrees (0, 90, 180 or 270), computed on each resize; it also decides
	 * whether capture and encoder sizes swap width and height.
	 */
	protected int frameRotation;

	private CameraController cameraController;
	/**
	 * Set when the surface is created, the camera restarts or the display turns 180 degrees; the
	 * next frame clears it and reinitialises the native side and the view size.
	 */
	private boolean resizePending;
	private SurfaceHolder previewHolder;
	private int surfaceWidth, surfaceHeight;
	/**
	 * Actual preview size reported by the controller after init, which can differ from the size
	 * requested.
	 */
	int frameWidth;
	int frameHeight;
	/**
	 * Always set equal to frameWidth in startCamera.
	 */
	int processWidth;

	/**
	 * Fixed tmp.mp4 in the videos storage directory, so each recording replaces the previous one.
	 */
	private String tempVideoPath;

	private final boolean trackingEnabled = false;

	protected boolean faceTrackingMode = false;
	private final String detectorModelPath = "facetracking/fd20160621.model";
	private final String alignModelPath = "facetracking/fa20160614.model";

	boolean frontCamera = true;
	private AlertDialog cameraErrorDialog = null;
	private String capturedImagePath = null;
	/**
	 * Recording limit in seconds (300 is five minutes), checked on every frame.
	 */
	private int maxRecordSeconds = 300;
	private long recordStartNanos = 0;
	/**
	 * Boxed Boolean, unboxed wherever it is tested.
	 */
	protected Boolean recording = false;

	private VideoEncoder videoEncoder = null;

	private final int defaultFrontWidth = 1280;
	private final int defaultFrontHeight = 720;
	private final int defaultBackWidth = 1280;
	private final int defaultBackHeight = 720;

	/**
	 * Requested preview sizes per camera: read from preferences, overwritten with the size
	 * actually granted, and written back in onStop.
	 */
	int frontWidth = defaultFrontWidth;
	int frontHeight = defaultFrontHeight;
	int backWidth = defaultBackWidth;
	int backHeight = defaultBackHeight;

	private OrientationEventListener orientationListener = null;

	private final String prefBackWidthKey = "cambackW";
	private final String prefBackHeightKey = "cambackH";
	private final String prefFrontWidthKey = "camfrontW";
	private final String prefFrontHeightKey = "camfrontH";
	private final String prefFrontCameraKey = "camdirection";

	public ActivityLiveBase()
	{

	}

	@Override
	abstract String getLogTag();

	@Override
	abstract int getLayoutId();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Stops the base class from setting the content view, because requestFeature below must
		// come before setContentView.
		skipContentView = true;
		super.onCreate(savedInstanceState);

		Window w = getWindow();
		w.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(getLayoutId());

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getDelegate().getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.primary_vtrans)));

		videoTile = (RelativeLayout) findViewById(R.id.imagetileVideo);
		videoIcon = (ImageView) findViewById(R.id.ivVideo);
		cameraTile = (RelativeLayout) findViewById(R.id.imagetileCamera);
		eyeColorTile = (RelativeLayout) findViewById(R.id.imagetileEyeColor);

		// Missing keys fall back to 1280x720 for both cameras and to the front camera.
		SharedPreferences sharedPref = getSharedPreferences(NiceEyesLiveApp.getPrefsName(this), Context.MODE_PRIVATE);
		backWidth = sharedPref.getInt(prefBackWidthKey, defaultBackWidth);
		backHeight = sharedPref.getInt(prefBackHeightKey, defaultBackHeight);
		frontWidth = sharedPref.getInt(prefFrontWidthKey, defaultFrontWidth);
		frontHeight = sharedPref.getInt(prefFrontHeightKey, defaultFrontHeight);
		frontCamera = sharedPref.getBoolean(prefFrontCameraKey, true);

		orientationListener = new OrientationEventListener(this)
		{
			// Starts at -1 so the first reading is never skipped as unchanged.
			int lastOrientation = -1;

			@Override
			public void onOrientationChanged(int orientation)
			{
				// Orientation is locked while recording, so turns are ignored then.
				if(recording)
					return;

				if(orientation == lastOrientation)
					return;
				lastOrientation = orientation;

				// a 180 degree turn keeps the layout but flips the frame, so the surface must be set up again
				int r = getWindowManager().getDefaultDisplay().getRotation();
				// Rotation constants run 0 to 3, so a difference of 2 means a 180 degree turn,
				// e.g. 1 (90) to 3 (270). Before the first resize displayRotation is -1, so a
				// reading of 1 also gives 2 and triggers a resize.
				if(Math.abs(r - displayRotation) == 2)
				{
					resizePending = true;
				}
			}
		};

		cameraController = new CameraController(this);

		trackingOverlay = (ImageView) findViewById(R.id.surfaceViewOverlay);
		resizePending = false;

		previewView = (SurfaceView) findViewById(R.id.surfaceViewPreview);
		SurfaceHolder sh = previewView.getHolder();
		sh.addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				// The listener runs only while the surface exists; marking a resize makes the next
				// frame bind native output to the new surface.
				if (orientationListener != null)
					orientationListener.enable();
				resizePending = true;
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				// Frames are dropped until this is set, because onFrameAvailable returns early on
				// a null holder.
				previewHolder = holder;
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				if (orientationListener != null)
					orientationListener.disable();
			}
		});

		videoEncoder = new VideoEncoder();

		// Records the native NEON check result as an analytics property.
		int neonType = NeonType();
		if (analytics.tracker != null)
			analytics.tracker.setProperty("NeonType", Integer.toString(neonType));

		// Loads the face detection and alignment models from the app assets; a non-zero code is
		// only logged and the activity carries on.
		int error = jniFaceTrackerInitAsset(detectorModelPath, alignModelPath, getResources().getAssets());
		if (error != 0)
			analytics.logError(logTag, "jniFaceTrackerInitAsset", error);

		prepareTempVideoFile();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_live, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.action_videosize)
		{
			if (recording)
			{
				Utils.showMessage(getString(R.string.err_notwhilerecording), 1, this);
				return false;
			}

			// Final so the click listener below can read the same list the labels were built from.
			final List<Camera.Size> sizes;
			List<String> values = new ArrayList<>();
			// Stays 0, preselecting the first entry, when no size matches the current camera's
			// saved resolution.
			int currentIndex = 0;
			if (cameraController == null)
			{
				analytics.logEvent(logTag, "CamResNullCam", 0);
				return true;
			}
			if((sizes = cameraController.previewSizes) == null || sizes.size() <= 0)
			{
				analytics.logEvent(logTag, "CamResNull", 0);
				return true;
			}
			for (int i = 0; i < sizes.size(); i++)
			{
				final int w = sizes.get(i).width;
				final int h = sizes.get(i).height;
				if ((frontCamera && w == frontWidth && h == frontHeight) || (!frontCamera && w == backWidth && h == backHeight))
					currentIndex = i;
				String text = w + "x" + h;
				// The first entry is labelled slowest and the last fastest; a list of one gets no
				// label.
				if (sizes.size() > 1)
				{
					if (i == 0)
						text += " (" + getString(R.string.cam_slowest) + ")";
					else if (i == sizes.size() - 1)
						text += " (" + getString(R.string.cam_fastest) + ")";
				}
				values.add(text);
			}
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int index)
				{
					// One listener serves both the list items (index 0 and up) and the Cancel
					// button (BUTTON_NEGATIVE), so cancel leaves the sizes untouched.
					if (index != DialogInterface.BUTTON_NEGATIVE)
					{
						Camera.Size size = sizes.get(index);
						boolean changed = false;
						if (frontCamera)
						{
							if (frontHeight != size.height || frontWidth != size.width)
								changed = true;
							frontHeight = size.height;
							frontWidth = size.width;
						} else
						{
							if (backHeight != size.height || backWidth != size.width)
								changed = true;
							backHeight = size.height;
							backWidth = size.width;
						}
						dialogInterface.dismiss();
						// Restarts only on a real change; restartCamera reads the updated front or
						// back size.
						if (changed)
							restartCamera();
					}
				}
			};
			CharSequence[] cs = values.toArray(new CharSequence[values.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_resolutions_title);
			builder.setSingleChoiceItems(cs, currentIndex, listener);
			builder.setNegativeButton(R.string.dialog_btn_cancel, listener);
			builder.setCancelable(true);
			resolutionDialog = builder.create();
			// keep the preview behind the dialog undimmed
			resolutionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			resolutionDialog.show();

			return true;
		} else if (id == R.id.action_switchcam)
		{
			if (recording)
			{
				Utils.showMessage(getString(R.string.err_notwhilerecording), 1, this);
				return false;
			}

			switchCamera();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Used by the menu and by the positive button of the no-front and no-back camera dialogs.
	 */
	private void switchCamera()
	{
		frontCamera = !frontCamera;
		restartCamera();
	}

	/**
	 * The camera is released before init reopens it. resizePending is set afterwards so the next
	 * frame reinitialises native code with the new frame size.
	 */
	final void restartCamera()
	{
		stopCamera();
		startCamera();
		resizePending = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Paired with onPause, which releases the camera either directly or through stopRecording.
		startCamera();
		updateThumbnail();
	}

	private void startCamera()
	{
		int width, height;
		if(frontCamera)
		{
			width = frontWidth;
			height = frontHeight;
		}
		else
		{
			width = backWidth;
			height = backHeight;
		}
		// Requests the saved size for the selected camera. A locked camera shows a dialog and
		// returns. Other failures are logged and then tested for a missing camera; any status that
		// is neither falls through to startPreview.
		CameraController.Status r = cameraController.init(width, height, frontCamera);
		if(r != CameraController.Status.Success)
		{
			analytics.logError(logTag, "CamStartInitFailed",r.toString());
			if(r == CameraController.Status.CamLocked)
			{
				cameraErrorDialog = new AlertDialog.Builder(this).setTitle(R.string.alert_camlocked_title).
						setMessage(R.string.alert_camlocked_msg).setCancelable(true).setNegativeButton(R.string.alert_camlocked_btn,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
							}
						}).show();
				return;
			}
		}
		// Only the missing camera that was asked for triggers this dialog; its positive button
		// switches to the other camera, which runs init again.
		if(frontCamera && r == CameraController.Status.NoFrontCamera)
		{
			analytics.logEvent(logTag,"CamStartNoFrontCam",0);
			cameraErrorDialog = new AlertDialog.Builder(this).setTitle(R.string.alert_nocameraFront_title).
					setMessage(R.string.alert_nocameraFront_msg).setCancelable(false).setPositiveButton(R.string.alert_nocameraFront_pos,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							switchCamera();
						}
					}).setNegativeButton(R.string.alert_nocameraFront_neg, null).show();
			return;
		}
		if(!frontCamera && r == CameraController.Status.NoBackCamera)
		{
			analytics.logEvent(logTag,"CamStartNoBackCam",0);
			cameraErrorDialog = new AlertDialog.Builder(this).setTitle(R.string.alert_nocameraBack_title).
					setMessage(R.string.alert_nocameraBack_msg).setCancelable(false).setPositiveButton(R.string.alert_nocameraBack_pos,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							switchCamera();
						}
					}).setNegativeButton(R.string.alert_nocameraBack_neg, null).show();
			return;
		}

		// Stores the granted size back into the per-camera fields, so the resolution dialog and
		// the saved preferences show what the camera really delivers.
		frameWidth = processWidth = cameraController.previewWidth;
		frameHeight = cameraController.previewHeight;
		if(frontCamera)
		{
			frontWidth = frameWidth;
			frontHeight = frameHeight;
		}
		else
		{
			backWidth = frameWidth;
			backHeight = frameHeight;
		}

		r = cameraController.startPreview();
		if(r != CameraController.Status.Success)
		{
			analytics.logError(logTag, "CamStartFailed",r.toString());
		}
	}

	private void stopCamera()
	{
		CameraController.Status r = cameraController.stopPreview();
		// NullCamera is not logged, so calling this with no camera open stays quiet in the logs.
		if (r != CameraController.Status.Success && r != CameraController.Status.NullCamera)
			analytics.logError(logTag,"CamStopFail",r.toString());
		r = cameraController.release();
		if (r != CameraController.Status.Success && r != CameraController.Status.NullCamera)
			analytics.logError(logTag, "CamStopReleaseFail", r.toString());
	}

	@Override
	public void onPause()
	{
		// While recording, stopRecording(true) also stops the camera and skips opening playback,
		// since the screen is going away.
		if (recording)
			stopRecording(true);
		else
			stopCamera();
		super.onPause();
	}

	@Override
	public void onStop()
	{
		// Saves the sizes that startCamera last stored; apply writes in the background.
		SharedPreferences sharedPref = getSharedPreferences(NiceEyesLiveApp.getPrefsName(this), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(prefBackWidthKey, backWidth);
		editor.putInt(prefBackHeightKey, backHeight);
		editor.putInt(prefFrontWidthKey, frontWidth);
		editor.putInt(prefFrontHeightKey, frontHeight);
		editor.putBoolean(prefFrontCameraKey, frontCamera);
		editor.apply();

		// Closes any camera error or resolution dialog when the activity stops.
		if (cameraErrorDialog != null)
		{
			cameraErrorDialog.dismiss();
		}
		if (resolutionDialog != null)
		{
			resolutionDialog.dismiss();
		}
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		previewHolder = null;
		super.onDestroy();
	}

	/**
	 * Display rotation (0 to 3) from the last resize; -1 until the first one. The orientation
	 * listener compares against it.
	 */
	private int displayRotation = -1;
	/**
	 * Subclass hook that processes one frame into the output surface; 0 means success, any other
	 * value is an error code.
	 */
	abstract int processFrame(byte[] data, Surface outputSurface, boolean isRecording);
	/**
	 * Only logs an error code that differs from the last one logged. A run of 5, 5, 5 logs once,
	 * and so does 5, 0, 5, since 0 does not reset it.
	 */
	private int lastProcessError = 0;

	@Override
	public final void onFrameAvailable(byte[] data)
	{
		// Taken on entry and used both for the recording time limit and as the encoder timestamp.
		long currentNanos = System.nanoTime();

		if(resizePending)
		{
			resizePending = false;
			if(previewView == null)
				analytics.logEvent(logTag,"ResizeSurfaceNull",0);
			if(frameWidth <= 0 || frameHeight <= 0)
				analytics.logEvent(logTag,"ResizeSurfaceBadSize",0);

			displayRotation = getWindowManager().getDefaultDisplay().getRotation();
			int displayAngle = 0;
			switch (displayRotation)
			{
				case Surface.ROTATION_90:   	// 1
					displayAngle = 90;
					break;
				case Surface.ROTATION_180:		// 2
					displayAngle = 180;
					break;
				case Surface.ROTATION_270:  	// 3
					displayAngle = 270;
					break;
				default:						// 0
					break;
			}
			int doMirror = 0;
			if (cameraController.isFrontFacing)
			{
				// Front camera: add the display angle, swap 0 and 180, and mirror. E.g. sensor 270
				// at display 90 gives 0, stored as 180. Back camera: subtract the display angle,
				// e.g. sensor 90 at display 270 gives (90-270+360)%360 = 180.
				frameRotation = (cameraController.orientation + displayAngle) % 360;
				if(frameRotation == 0)
					frameRotation = 180;
				else if(frameRotation == 180)
					frameRotation = 0;
				doMirror = 1;
			}
			else
				frameRotation = (cameraController.orientation - displayAngle + 360) % 360;

			float fittedSize;

			// Width-to-height ratio of the output as shown. 1280x720 turned 90 gives 720/1280 =
			// 0.5625.
			fittedSize = ((float)frameWidth) / ((float)frameHeight);
			if (frameRotation == 90 || frameRotation == 270)
				fittedSize = ((float)frameHeight) / ((float)frameWidth);
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			int screenWidth = displayMetrics.widthPixels;
			int screenHeight = displayMetrics.heightPixels;
			// Fills the screen height first, then fits the width. On a 1080x2000 screen at 0.5625
			// the width would be 1125, so it is clamped to 1080 and the height becomes 1080/0.5625
			// = 1920.
			surfaceHeight = screenHeight;
			surfaceWidth = (int) (surfaceHeight * fittedSize);
			if (surfaceWidth > screenWidth)
			{
				surfaceWidth = screenWidth;
				surfaceHeight = (int) (surfaceWidth / fittedSize);
			}

			Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
			if (watermark == null)
				analytics.logEvent(logTag,"ResizeSurfaceBmpWMNull",0);
			// Gives native code the frame size, rotation, mirror flag, output surface and
			// watermark bitmap; every later native call depends on this setup.
			int r = NDKInit(frameWidth, frameHeight, processWidth, frameRotation, doMirror, previewHolder.getSurface(), watermark);
			if(r != 0)
				analytics.logError(logTag,"NDKInit",r);

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
			// -1 is the value of RelativeLayout.TRUE; centres the resized preview.
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			previewView.setLayoutParams(rlp);
		}

		if(previewHolder == null)
			return;
		if(data == null)
			return;

		int r = processFrame(data, previewHolder.getSurface(), recording);
		if(r != 0 && r != lastProcessError)
		{
			lastProcessError = r;
			analytics.logError(logTag,"NDKProcessImage",r);
		}

		// Set by the camera button and taken here, so the capture holds the frame just processed.
		if (captureRequested)
		{
			captureRequested = false;

			// Rotated output swaps the dimensions: 1280x720 at 90 degrees gives a 720x1280 bitmap.
			int captureWidth = frameWidth;
			int captureHeight = frameHeight;
			if (frameRotation == 90 || frameRotation == 270)
			{
				captureWidth = frameHeight;
				captureHeight = frameWidth;
			}
			// Reuses the bitmap between captures while its size still fits.
			if(capturedBitmap == null || capturedBitmap.getWidth() != captureWidth || capturedBitmap.getHeight() != captureHeight)
				capturedBitmap = Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.ARGB_8888);

			r = CaptureImage(capturedBitmap);
			if(r != 0)
			{
				analytics.logError(logTag,"NDKCaptureImage",r);
				Utils.showMessage(getString(R.string.capturefail), 2, this);
			}
			else
			{
				boolean saveNow = true;
				// On API 23 and up, without write permission the save is put off.
				// onRequestPermissionsResult later saves the same capturedBitmap if access is
				// granted.
				if (Build.VERSION.SDK_INT >= 23)
				{
					if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					{
						if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
							Utils.showMessage(getString(R.string.needwritepermission2_photo), 2, this);
						}
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						saveNow = false;
					}
				}

				if(saveNow)
					saveCapturedBitmap();
			}
		}

		if(trackingOverlay != null)
		{
			// In face tracking mode the overlay hides when more than one face is found and shows
			// for zero or one face while not recording. During recording with one face or none,
			// its visibility is left as it was.
			int numFaces = TrackingFace();
			if (faceTrackingMode)
			{
				if (numFaces <= 1)
				{
					if (numFaces == 0 && !recording)
						trackingOverlay.setVisibility(View.VISIBLE);
					else if (numFaces == 1 && !recording)
						trackingOverlay.setVisibility(View.VISIBLE);
				} else
					trackingOverlay.setVisibility(View.GONE);
			} else
			{
				// Otherwise the overlay shows only when no face is found and nothing is being
				// recorded.
				if(numFaces <= 0 && !recording)
					trackingOverlay.setVisibility(View.VISIBLE);
				else
					trackingOverlay.setVisibility(View.GONE);
			}
		}

		if(recording)
		{
			// Elapsed seconds since recording began; once past the limit, recording stops and
			// playback opens, and that frame is not encoded.
			if (((double) (currentNanos - recordStartNanos)) / (1000.0 * 1000.0 * 1000.0) > maxRecordSeconds)
			{
				stopRecording(false);
			}
			else
			{
				videoEncoder.encodeFrame(data, currentNanos);
			}
		}
	}

	/**
	 * Native entry points; the calls above treat 0 as success and log any other code.
	 */
	private static native int NDKInit(int frameWidth, int frameHeight, int processWidth, int frameRotation, int flipH, Surface outputSurface, Bitmap bitmap);
	private static native int TrackingFace();
	private static native int jniFaceTrackerInitAsset(String detectorModelName, String alignModelName, AssetManager am);
	private static native int CaptureImage(Bitmap captureBitmap);
	protected static native int NeonType();
	private static native int SetEncoderPixelFormat(int pixelFormat);

	private AlertDialog resolutionDialog = null;
	/**
	 * Read and cleared only in onFrameAvailable.
	 */
	boolean captureRequested = false;

	/**
	 * Starts the camera if needed; the photo itself is taken on the next frame that arrives.
	 */
	public void buttonCameraOnClick(View arg0)
	{
		analytics.logEvent(logTag, "CaptureImageOrVideo", "Image");
		if(cameraController == null || !cameraController.isStarted())
		{
			analytics.logEvent(logTag, "CamButtonCaptureNotStarted", 0);
			startCamera();
		}
		captureRequested = true;
	}

	private Bitmap capturedBitmap = null;
	/**
	 * Identifies this screen's write permission request in onRequestPermissionsResult.
	 */
	private final int permissionRequestCode = 10201;

	/**
	 * Toggles recording: stops if active, otherwise prepares the encoder, locks orientation and
	 * swaps the buttons.
	 */
	public void buttonVideoOnClick(View arg0)
	{
		if(videoEncoder == null)
		{
			analytics.logEvent(logTag, "VidButtonClickRecNull", 0);
			videoEncoder = new VideoEncoder();
		}

		if (recording)
			stopRecording(false);
		else
		{
			analytics.logEvent(logTag,"CaptureImageOrVideo","Video");

			// Set before the encoder is prepared, so preparation time counts against the limit.
			recordStartNanos = System.nanoTime();

			if(cameraController == null || !cameraController.isStarted())
			{
				analytics.logEvent(logTag,"StartRecCamNotStarted",0);
				startCamera();
			}

			prepareTempVideoFile();
			if (frameWidth > 0 && frameHeight > 0)
			{
				if (videoEncoder != null)
				{
					int initResult;
					// Encoder size follows the rotated output, like the capture bitmap.
					if(frameRotation == 90 || frameRotation == 270)
						initResult = videoEncoder.prepare(frameHeight, frameWidth, tempVideoPath);
					else
						initResult = videoEncoder.prepare(frameWidth, frameHeight, tempVideoPath);
					// An encoder that could not be prepared gets no frames: recording does not start.
					if (initResult != 0)
					{
						analytics.logEvent(logTag, "StartRecInitFail", initResult);
						return;
					}
					// Tells native code which pixel format the encoder expects; a rejected format
					// is logged but recording still starts.
					int pixelFormat = videoEncoder.colorFormat;
					int r = SetEncoderPixelFormat(pixelFormat);
					if(r != 0)
						analytics.logError(logTag,"EncoderPixelFormatBad",pixelFormat);
					recording = true;

					// lock the screen orientation while recording
					Display d = getWindowManager().getDefaultDisplay();
					// Picks a fixed orientation from the current rotation and screen shape.
					// ROTATION_90 on a wider-than-tall screen locks LANDSCAPE; ROTATION_0 on a
					// taller-than-wide one locks PORTRAIT.
					int currentLayout = d.getRotation();
					int h;
					int w;
					if (Build.VERSION.SDK_INT < 13)
					{
						h = d.getHeight();
						w = d.getWidth();
					}
					else
					{
						Point size = new Point();
						d.getSize(size);
						h = size.y;
						w = size.x;
					}

					switch(currentLayout)
					{
						case Surface.ROTATION_90:
							if(w <= h)
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
							else
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						case Surface.ROTATION_180:
							if(h > w)
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
							else
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							break;
						case Surface.ROTATION_270:
							if(w > h)
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							else
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						default:
							if(h > w)
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							else
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
					}

					// Shows the stop icon and hides the photo and eye colour tiles; stopRecording
					// restores them.
					videoTile.setBackgroundResource(R.drawable.button_roundaccent);
					videoIcon.setImageResource(R.drawable.ic_videostop);
					cameraTile.setVisibility(View.GONE);
					eyeColorTile.setVisibility(View.GONE);

				} else
					analytics.logEvent(logTag, "StartRecVidRecNull", 0);
			}
			else
				analytics.logEvent(logTag, "StartRecVidRecBadSize", 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Any other request code is only logged.
		if (requestCode == permissionRequestCode)
		{
			boolean error = false;
			// An empty result, from an interrupted request, is logged and counts as denied.
			if (grantResults == null || grantResults.length <= 0)
			{
				error = true;
				analytics.logEvent(logTag,"PermissionResultGrantResultNull",0);
			}
			// The short-circuit keeps grantResults[0] from being read when the result is empty.
			if (error || grantResults[0] != PackageManager.PERMISSION_GRANTED)
			{
				// permission denied: tell the user the photo can't be saved
				Utils.showSnackbar(findViewById(R.id.root), getString(R.string.needwritepermission_photo));
				return;
			}

			saveCapturedBitmap();
		}
		else
			analytics.logEvent(logTag,"PermissionResultBadCB",0);
	}

	/**
	 * Writes capturedBitmap as a JPEG to a new file from StorageUtils, then shows the path and
	 * refreshes the thumbnail.
	 */
	private void saveCapturedBitmap()
	{
		if(capturedBitmap == null)
		{
			analytics.logEvent(logTag, "SaveBitmapCapturedBmpNull", 0);
			return;
		}

		// A null file means there is no storage to write to; the user gets a message and nothing
		// is written.
		File f = StorageUtils.createSaveFile(this, getString(R.string.app_name));
		if(f == null)
		{
			analytics.logEvent(logTag, "SaveBitmapNullFile", 0);
			Utils.showMessage(getString(R.string.capturefailsd), 3, this);
			return;
		}

		try (FileOutputStream out = new FileOutputStream(f))
		{
			// JPEG quality is 90. The stream is closed before the file is announced, and on any
			// failure.
			capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			Utils.showMessage(getString(R.string.capturesuccess) + " (" + f.getAbsolutePath() + ")", 3, this);
			Uri contentUri = Uri.fromFile(f);
			// Media scanner broadcast so the new photo shows up in media apps.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
			sendBroadcast(intent);

			// Kept for the thumbnail and for the viewer opened by OnThumbClick.
			capturedImagePath = f.getAbsolutePath();
			updateThumbnail();
		}
		catch (Exception ex)
		{
			// Any write failure is only logged; the user sees no message.
			analytics.logEvent(logTag, "SaveBitmapEx", 0);
		}

	}

	/**
	 * Deletes the old temp file and sets the path. If the storage directory is null, tempVideoPath
	 * keeps its earlier value.
	 */
	private void prepareTempVideoFile()
	{
		File d = StorageUtils.getStorageDir("videos", this);
		if (d == null)
		{
			analytics.logEvent(logTag,"ResetTmpVidFileNull",0);
			return;
		}
		File f = new File(d, "tmp.mp4");
		if(f.exists())
			f.delete();
		tempVideoPath = f.getAbsolutePath();
	}

	/**
	 * The guard makes repeat calls do nothing. recording is cleared first so the next frame stops
	 * encoding, and the camera is stopped before the encoder.
	 */
	private void stopRecording(boolean surfaceDestroyed)
	{
		if (recording)
		{
			recording = false;
			stopCamera();
			videoTile.setBackgroundResource(R.drawable.button_round);
			videoIcon.setImageResource(R.drawable.ic_videocam);
			cameraTile.setVisibility(View.VISIBLE);
			eyeColorTile.setVisibility(View.VISIBLE);

			if (videoEncoder != null)
			{
				videoEncoder.stop();
				if(!surfaceDestroyed)
					openVideoPlayback();
			} else
				analytics.logEvent(logTag, "StopRecVidRecNullOnStop", 0);

			// Lifts the orientation lock set when recording began.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	private void openVideoPlayback()
	{
		// Hands the temp video path to playback under the extra "iin_vidfile".
		Intent intent = new Intent(this, ActivityVideoPlayBack.class);
		intent.putExtra("iin_vidfile", tempVideoPath);
		startActivity(intent);
	}

	private void updateThumbnail()
	{
		ImageView thumbView = (ImageView) findViewById(R.id.capturethumb);
		if(thumbView != null)
		{
			if(capturedImagePath != null)
			{
				// Caps the thumbnail at about 100dp square by pixel count: if dpToPx returns 300,
				// maxPixels is 90000.
				int thumbSize = (int) Utils.dpToPx(100, getResources());
				int maxPixels = thumbSize * thumbSize;
				ImageResult thumb = ImageLoader.loadBitmap(capturedImagePath, null, maxPixels, -1, false, Bitmap.Config.RGB_565);
				// Only status LOADED with a bitmap counts as success. Any other result clears the
				// stored path, which hides the thumbnail.
				if (thumb == null || thumb.status != ImageLoader.LOADED || thumb.bitmap == null)
				{
					capturedImagePath = null;
					thumbView.setImageBitmap(null);
					thumbView.setVisibility(View.GONE);
				} else
				{
					thumbView.setImageBitmap(thumb.bitmap);
					thumbView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				thumbView.setImageBitmap(null);
				thumbView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Opens the image viewer with the last saved photo path under the extra "inimfile".
	 */
	public void OnThumbClick(View view)
	{
		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("inimfile", capturedImagePath);
		startActivity(intent);
	}
}
