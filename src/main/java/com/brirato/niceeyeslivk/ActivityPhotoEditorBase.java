/*
 * Recolours the eyes in one photo. onCreate reads the photo path and normalised eye points from
 * the launching Intent and loads the stored eye settings. onResume then starts an EditorTask,
 * which loads the photo, scales the points and passes the photo and any copied eye images to the
 * native library, which fills an output bitmap off the UI thread. The task works on bitmaps and
 * flags handed in through configure and handed back through onProcessingComplete, which shows the
 * result and keeps the user's zoom. onPause cancels a running task and onDestroy clears native
 * state before recycling the bitmaps.
 */
package com.brirato.niceeyeslivk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirato.vyslib.ImageLoader;
import com.brirato.vyslib.ImageResult;
import com.brirato.vyslib.StorageUtils;
import com.brirato.vyslib.Utils;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 * Abstract. The protected eyeSettings, copy flags and created flag, together with startEditing and
 * noProcessedImage, are what extending classes can use to drive a new run.
 */
public abstract class ActivityPhotoEditorBase extends AdActivityBase {
  static {
    // The native library is loaded once, when the class initialises, so it is present before any
    // native method below can be called.
    System.loadLibrary("niceeyes");
  }

  /**
   * Takes the photo and 24 pixel coordinates, six x,y points per eye with the left eye first, as
   * built in processImage.
   */
  private static native int jniSetHumanImage(Bitmap bmp, float[] points);

  /**
   * Renders into outBitmap using the float array from EyeSettings.toParams; a nonzero return is
   * logged as an error code.
   */
  private static native int jniProcess(Bitmap outBitmap, float[] eyegeomdata);

  /**
   * lr selects the eye: processImage passes 0 for the left eye and 1 for the right.
   */
  private static native int jniSetEyeImage(Bitmap bmp, int lr);

  /**
   * Called at the end of onCreate and first in onDestroy.
   */
  private static native int jniCleanup();

  protected EyeSettings eyeSettings;
  /**
   * Static, so one progress dialog is shared by every instance; dismissProgress resets it to null,
   * so the next slow run builds a new one.
   */
  static ProgressDialog progressDialog = null;
  private String imagePath;
  private EyePoints eyePoints;
  protected boolean created = false;
  private ImageView imageView;
  protected boolean copyLeftEye = true, copyRightEye = true;
  private Bitmap humanBitmap = null;
  private Bitmap outBitmap = null;
  /**
   * Pixel limits for loading the photo. They start at 1024*1024 and four times that, 4194304,
   * computed once at field initialisation; onCreate raises maxPixels to 2250000 and replaces
   * maxPixelsOut unless MaxImageSize throws.
   */
  private int maxPixels = 1024 * 1024;
  private int maxPixelsOut = maxPixels * 4;
  /**
   * Null when no run is pending; onProcessingComplete, onPause and onDestroy reset it.
   */
  private EditorTask editorTask = null;
  /**
   * Handles zoom and pan on the image view; the user's matrix is carried over each time the shown
   * bitmap changes.
   */
  PhotoViewAttacher photoAttacher;

  /**
   * Logs the two indices of each eye colour as "l0:l1;r0:r1", for example 2:5;2:5 when both eyes
   * use the same entry. The output file is chosen before asking, so the dialog can show its full
   * path, and nothing is written unless the user presses the positive button.
   */
  public void ButtonSaveOnClick(View v) {
    this.analytics.logChoice(logTag, "SaveOrShare", "Save");
    this.analytics.logDetail(
        logTag,
        "Save_EyeColor",
        String.valueOf(eyeSettings.leftColor[0])
            + ":"
            + String.valueOf(eyeSettings.leftColor[1])
            + ";"
            + String.valueOf(eyeSettings.rightColor[0])
            + ":"
            + String.valueOf(eyeSettings.rightColor[1]));

    final File file = createOutputFile();
    if (file != null) {
      final DialogInterface.OnClickListener dialogClickListener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // saveBitmap reports its own errors, so only success shows the snackbar here.
                  if (saveBitmap(file)) {
                    Utils.showSnackbar(findViewById(R.id.root), getString(R.string.msg_photosaved));
                  }
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                  break;
              }
            }
          };
      String msg = getString(R.string.dialog_save_msg) + file.getAbsolutePath();
      AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPhotoEditorBase.this);
      builder.setTitle(R.string.dialog_save_title);
      builder.setMessage(msg);
      builder.setPositiveButton(R.string.dialog_btn_save, dialogClickListener);
      builder.setNegativeButton(R.string.dialog_btn_savecancel, dialogClickListener);
      final AlertDialog alert = builder.create();
      alert.show();
    }
  }

  /**
   * Returns null after logging and showing a storage error when StorageUtils cannot provide a
   * file, so callers need only a null check.
   */
  private File createOutputFile() {
    File file = StorageUtils.createSaveFile(ActivityPhotoEditorBase.this, getString(R.string.app_name));
    if (file == null) {
      this.analytics.logEvent(logTag, "GetSaveFileNameNullFile", 0);
      Utils.showMessage(getString(R.string.error_savefailed_sd), 1, this);
      return null;
    }

    return file;
  }

  // Saves BMP to file. Returns true if successful.
  private boolean saveBitmap(File file) {
    boolean bWriteSuccess = false;
    // A null file gets one more creation attempt; if that also fails, the method returns false
    // without writing.
    if (file == null) {
      this.analytics.logEvent(logTag, "WriteBMPSaveFileNull", 0);
      file = createOutputFile();
      if (file == null) {
        this.analytics.logEvent(logTag, "WriteBMPSaveFileStillNull", 0);
        return false; // Could not create output file.
      }
    }

    try {
      // With no processed bitmap, nothing is written and the result stays false.
      if (outBitmap != null) {
        // The image is written as JPEG at quality 90. The stream is closed on any failure too.
        try (FileOutputStream out = new FileOutputStream(file)) {
          outBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
          out.close();
        }
        bWriteSuccess = true;
      } else this.analytics.logEvent(logTag, "WriteBMPBMPNull", 0);
    } catch (Exception e) {
      // Any exception, including failing to open the file, shows the path in the error message and
      // leaves the result false.
      this.analytics.logEvent(logTag, "WriteBMPEx", 0);
      Utils.showMessage(getString(R.string.error_savefailed_ex) + file.toString(), 1, this);
    }
    // The photo has been written to file - now add to images database.
    if (bWriteSuccess) {
      Uri uri = Uri.fromFile(file);
      sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    return bWriteSuccess;
  }

  /**
   * Sharing first saves the bitmap to a new file without asking, so every share also leaves a
   * saved copy; nothing is sent if saving fails.
   */
  public void ButtonShareOnClick(View v) {
    this.analytics.logChoice(logTag, "SaveOrShare", "Share");
    this.analytics.logDetail(
        logTag,
        "Share_EyeColor",
        String.valueOf(eyeSettings.leftColor[0])
            + ":"
            + String.valueOf(eyeSettings.leftColor[1])
            + ";"
            + String.valueOf(eyeSettings.rightColor[0])
            + ":"
            + String.valueOf(eyeSettings.rightColor[1]));

    File file = createOutputFile();
    if (file != null) {
      if (saveBitmap(file)) {
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
          uri =
              FileProvider.getUriForFile(ActivityPhotoEditorBase.this, "com.brirato.niceeyeslivk.provider",
                  file);
        else uri = Uri.fromFile(file);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // When no app can receive the share, a snackbar is shown instead of the chooser.
        if (!Utils.isIntentAvailable(share, this)) {
          Utils.showSnackbar(findViewById(R.id.root), getString(R.string.error_share_nointent));
        } else {
          try {
            startActivity(Intent.createChooser(share, getString(R.string.dialog_shareintent_title)));
          } catch (ActivityNotFoundException ex) {
            this.analytics.logEvent(logTag, "ShareImagEx", 0);
            Utils.showMessage(getString(R.string.error_shareexception), 1, this);
          }
        }
      }
    }
  }

  /**
   * Runs the editing pipeline in the background on the references set by configure. configure must
   * be called before execute, because onPreExecute starts the timer that configure creates. The
   * bitmaps go back to the activity in onPostExecute.
   */
  static final class EditorTask extends AsyncTask {
    final private String logTag = "ActivityEditorThread";
    /**
     * Weak, so a running task does not keep a destroyed activity alive; each use checks for null.
     */
    private WeakReference<ActivityPhotoEditorBase> activityRef;
    private String imagePath;
    private int maxPixels;
    private int maxPixelsOut;
    private Bitmap humanBitmap;
    private Bitmap outBitmap;
    /**
     * Read back by onPause after cancelling, to restore the activity's flags.
     */
    private boolean copyLeftEye;
    private boolean copyRightEye;
    EyePoints eyePoints;
    EyeSettings eyeSettings;
    private CountDownTimer progressTimer;

    public EditorTask(ActivityPhotoEditorBase a) {
      activityRef = new WeakReference<ActivityPhotoEditorBase>(a);
    }

    private void reportError(String msg, int id) {
      reportMessage(msg, String.valueOf(id));
    }

    /**
     * Logging is skipped once the task is cancelled or the activity is gone, so a cancelled run
     * reports nothing further.
     */
    private void reportMessage(String msg, String msgvalue) {
      if (isCancelled()) return;
      ActivityPhotoEditorBase a = activityRef.get();
      if (a != null) {
        a.analytics.logError(logTag, msg, msgvalue);
      }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      return processImage();
    }

    /**
     * The isCancelled checks end the run between stages, so cancel(true) from onPause stops it
     * before the next native call. Every return is null.
     */
    private Void processImage() {
      if (isCancelled()) return null;
      int bmpWidth, bmpHeight;
      // The photo is loaded and passed to the native side with the eye points only when no bitmap
      // came from an earlier run. Later runs reuse the returned bitmap and only read its size.
      if (humanBitmap == null) {
        ImageResult result = ImageLoader.loadBitmap(imagePath, null, maxPixels, maxPixelsOut, false, Bitmap.Config.RGB_565);
        humanBitmap = result.bitmap;
        // Only status LOADED counts as a successful load.
        if (result.status != ImageLoader.LOADED || humanBitmap == null) {
          reportError("NullHumanBMP", result.status);
          return null;
        }
        bmpWidth = humanBitmap.getWidth();
        bmpHeight = humanBitmap.getHeight();

        // Eye points are normalised; scale them to bitmap pixels.
        float[] pts = new float[24];

        // For example, on an 800x600 bitmap a point at (0.25, 0.5) becomes (200, 300). Slots 0 to
        // 11 hold left-eye p1 to p6 and slots 12 to 23 hold right-eye p1 to p6, x before y.
        pts[0] = eyePoints.leftEye.p1.x * bmpWidth;
        pts[1] = eyePoints.leftEye.p1.y * bmpHeight;
        pts[2] = eyePoints.leftEye.p2.x * bmpWidth;
        pts[3] = eyePoints.leftEye.p2.y * bmpHeight;
        pts[4] = eyePoints.leftEye.p3.x * bmpWidth;
        pts[5] = eyePoints.leftEye.p3.y * bmpHeight;
        pts[6] = eyePoints.leftEye.p4.x * bmpWidth;
        pts[7] = eyePoints.leftEye.p4.y * bmpHeight;
        pts[8] = eyePoints.leftEye.p5.x * bmpWidth;
        pts[9] = eyePoints.leftEye.p5.y * bmpHeight;
        pts[10] = eyePoints.leftEye.p6.x * bmpWidth;
        pts[11] = eyePoints.leftEye.p6.y * bmpHeight;
        pts[12] = eyePoints.rightEye.p1.x * bmpWidth;
        pts[13] = eyePoints.rightEye.p1.y * bmpHeight;
        pts[14] = eyePoints.rightEye.p2.x * bmpWidth;
        pts[15] = eyePoints.rightEye.p2.y * bmpHeight;
        pts[16] = eyePoints.rightEye.p3.x * bmpWidth;
        pts[17] = eyePoints.rightEye.p3.y * bmpHeight;
        pts[18] = eyePoints.rightEye.p4.x * bmpWidth;
        pts[19] = eyePoints.rightEye.p4.y * bmpHeight;
        pts[20] = eyePoints.rightEye.p5.x * bmpWidth;
        pts[21] = eyePoints.rightEye.p5.y * bmpHeight;
        pts[22] = eyePoints.rightEye.p6.x * bmpWidth;
        pts[23] = eyePoints.rightEye.p6.y * bmpHeight;

        jniSetHumanImage(humanBitmap, pts);
      } else {
        bmpWidth = humanBitmap.getWidth();
        bmpHeight = humanBitmap.getHeight();
      }
      if (isCancelled()) return null;
      // An output bitmap from an earlier run is reused when its size matches the photo and
      // recycled otherwise, so the native code writes into a bitmap of the photo's size.
      if (outBitmap != null) {
        if (outBitmap.getWidth() != bmpWidth || outBitmap.getHeight() != bmpHeight) {
          outBitmap.recycle();
          outBitmap = null;
        }
      }
      if (outBitmap == null) {
        // RGB_565, the same config the photo is loaded with.
        outBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
        if (outBitmap == null) {
          if (humanBitmap == null) reportError("NullBmpOutNull", 0);
          else reportMessage("NullBmpOut", String.valueOf(bmpWidth) + "," + String.valueOf(bmpHeight));
          return null;
        }
      }

      if (isCancelled()) return null;

      // Each eye's colour setting is looked up by two indices, colour[0] then colour[1].
      EyeDatabase eyeDatabase = new EyeDatabase();
      EyeDatabase.EyeColorSetting lSetting =
          eyeDatabase.colors.get(eyeSettings.leftColor[0]).get(eyeSettings.leftColor[1]), rSetting =
          eyeDatabase.colors.get(eyeSettings.rightColor[0]).get(eyeSettings.rightColor[1]);
      {
        // An eye image is loaded only when the copy flag captured by configure is set and the
        // chosen setting's mode is COPY; otherwise nothing is sent for that eye on this run.
        if (copyLeftEye) {
          if (lSetting.mode == EyeDatabase.EyeColorMode.COPY) {
            try {
              ActivityPhotoEditorBase sourceActivity = activityRef.get();
              if (sourceActivity != null) {
                ImageResult result =
                    eyeDatabase.loadEyeBitmap(sourceActivity, eyeSettings.leftColor[0], eyeSettings.leftColor[1], 300,
                        300, 0, Bitmap.Config.RGB_565);

                if (result.status != ImageLoader.LOADED) reportError("ErrBmpLEye", result.status);
                if (result.bitmap == null) reportError("ErrBmpLEye:NULL", 0);
                jniSetEyeImage(result.bitmap, 0);
              } else reportError("NullContextLEye", 0);
            } catch (Exception e) {
              // An exception while loading is logged, and the run goes on to the other eye and to
              // processing.
              reportError("BMPEyeLOpenEx", 0);
            }
          }
        }
      }
      if (isCancelled()) return null;
      {
        // Same as the left eye, with 1 as the eye selector.
        if (copyRightEye) {
          if (rSetting.mode == EyeDatabase.EyeColorMode.COPY) {
            try {
              ActivityPhotoEditorBase sourceActivity = activityRef.get();
              if (sourceActivity != null) {
                ImageResult result =
                    eyeDatabase.loadEyeBitmap(sourceActivity, eyeSettings.rightColor[0], eyeSettings.rightColor[1], 300,
                        300, 0, Bitmap.Config.RGB_565);

                if (result.status != ImageLoader.LOADED) reportError("ErrBmpREye", result.status);
                if (result.bitmap == null) reportError("ErrBmpREyeNULL", 0);
                jniSetEyeImage(result.bitmap, 1);
              } else reportError("NullContextREye", 0);
            } catch (Exception e) {
              reportError("BMPEyeROpenEx", 0);
            }
          }
        }
      }

      if (isCancelled()) return null;

      // toParams turns the current settings into the float array that jniProcess reads.
      float[] f = eyeSettings.toParams();
      int ret = jniProcess(outBitmap, f);
      // A nonzero return from a cancelled run is not logged.
      if (ret != 0 && !isCancelled()) {
        ActivityPhotoEditorBase a = activityRef.get();
        if (a != null) a.analytics.logErrorCode(logTag, "jniProcess", ret);
      }

      return null; // Return value isn't used.
    }

    /**
     * Stores everything the run needs, so the background thread does not read the activity's
     * fields. The bitmaps are the same objects the activity holds.
     */
    public final void configure(String iPath, Bitmap humanBMP, Bitmap outBMP, EyePoints ePnts,
                         EyeSettings eSettings, boolean copyLeft, boolean copyRight,
                         int maxPix, int maxPixOut) {
      imagePath = iPath;
      maxPixels = maxPix;
      maxPixelsOut = maxPixOut;
      copyLeftEye = copyLeft;
      copyRightEye = copyRight;
      humanBitmap = humanBMP;
      outBitmap = outBMP;
      eyePoints = ePnts;
      eyeSettings = eSettings;
      // A 500 ms countdown with a longer tick interval, so only onFinish matters. The spinner
      // appears only if the run is still going after half a second, because onPostExecute and
      // onCancelled cancel the timer before then.
      progressTimer = new CountDownTimer(500, 501) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
          ActivityPhotoEditorBase sourceActivity = activityRef.get();
          // No dialog is created for a finishing activity, since it could no longer be attached to
          // a window.
          if (sourceActivity == null || sourceActivity.isFinishing()) return;

          // A dialog that is already showing is reused rather than stacked.
          if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(sourceActivity);
            progressDialog.setTitle(sourceActivity.getString(R.string.dialog_progress_title_editimage));
            progressDialog.setMessage(sourceActivity.getString(R.string.dialog_progress_msg_editimage));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelable, so back closes the spinner; this only dismisses the dialog and does not
            // cancel the task.
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
          }
        }
      };
    }

    @Override
    protected final void onCancelled(Object o) {
      progressTimer.cancel();
      ActivityPhotoEditorBase sourceActivity = activityRef.get();
      if (sourceActivity == null) return;
      sourceActivity.dismissProgress();
    }

    @Override
    protected final void onPreExecute() {
      super.onPreExecute();
      progressTimer.start();
    }

    @Override
    protected final void onPostExecute(Object o) {
      super.onPostExecute(o);
      progressTimer.cancel();
      if (isCancelled()) return;
      ActivityPhotoEditorBase sourceActivity = activityRef.get();
      if (sourceActivity == null) return;

      sourceActivity.dismissProgress();
      if (humanBitmap == null) reportError("PostExecNullBMPH", 0);
      if (outBitmap == null) reportError("PostExecNullBMPOut", 0);
      sourceActivity.onProcessingComplete(humanBitmap, outBitmap);
    }
  }

  /**
   * Makes the task's bitmaps the current ones, shows the output and clears editorTask so that
   * startEditing can start the next run. Null bitmaps are logged with suffixes; for example, both
   * null gives ThreadCompleteNullRetFromThread.human.out.
   */
  public final void onProcessingComplete(Bitmap humanBMP, Bitmap outBMP) {
    humanBitmap = humanBMP;
    outBitmap = outBMP;
    if (humanBitmap == null || outBitmap == null) {
      String errCodes = "";
      if (humanBitmap == null) errCodes += ".human";
      if (outBitmap == null) errCodes += ".out";
      this.analytics.logEvent(logTag, "ThreadCompleteNullRetFromThread" + errCodes, 0);
    }
    if (imageView != null) imageView.setImageBitmap(outBitmap);

    if(photoAttacher != null){
      // The user matrix is read before update(), which refits the new bitmap and resets the zoom.
      // It is then applied again, so zoom and pan survive the swap.
      Matrix photoMatrix = new Matrix();
      photoMatrix.set(getUserMatrix());
      photoAttacher.update();
      photoAttacher.setDisplayMatrix(photoMatrix);
    }

    editorTask = null;
  }

  /**
   * The user's zoom and pan: PhotoView's display matrix without its fit (base) matrix, which is
   * what setDisplayMatrix takes.
   */
  private Matrix getUserMatrix() {
    Matrix userMatrix = photoAttacher.getDisplayMatrix();
    // Resetting to identity leaves only the base (fit) matrix as the display matrix, so its
    // inverse can be taken. This also clears the user's zoom, which callers restore afterwards.
    photoAttacher.setDisplayMatrix(new Matrix());
    Matrix baseInverse = new Matrix();
    photoAttacher.getDisplayMatrix().invert(baseInverse);
    // Example: a base scale of 2 and a user zoom of 1.5 give a display scale of 3; multiplying by
    // the base inverse, 0.5, leaves 1.5.
    userMatrix.preConcat(baseInverse);
    return userMatrix;
  }

  /**
   * Works with no dialog too. Dismissing a dialog whose window is already gone throws
   * IllegalArgumentException, which is logged, and the static reference is cleared in every case.
   */
  private void dismissProgress() {
    try {
      if (progressDialog != null) {
        if (progressDialog.isShowing()) progressDialog.dismiss();
      }
    } catch (IllegalArgumentException e) {
      this.analytics.logEvent(logTag, "DismissProgressDialogIAEx", 0);
    } catch (Exception e) {
      this.analytics.logEvent(logTag, "DismissProgressDialogEx", 0);
    } finally {
      progressDialog = null;
    }
  }

  /**
   * True until a run has handed back an output bitmap, and again after onDestroy.
   */
  protected final boolean noProcessedImage() {
    return outBitmap == null;
  }

  /**
   * Does nothing while a run is in progress. A finished, pending or absent task is replaced by a
   * new one configured from the current fields.
   */
  protected final void startEditing() {
    boolean bStartNewTask = true;
    if (editorTask != null) {
      bStartNewTask = !editorTask.getStatus().equals(AsyncTask.Status.RUNNING); // Don't start a new task if current one is running
    }
    if (bStartNewTask) {
      editorTask = new EditorTask(this);
      editorTask.configure(imagePath, humanBitmap, outBitmap, eyePoints, eyeSettings,
          copyLeftEye, copyRightEye, maxPixels, maxPixelsOut);
      // The copy flags are cleared after configure has captured them. Eye images are then loaded
      // and sent only on the next run, until something sets the flags true again or onPause
      // hands back those of a cancelled run.
      copyLeftEye = false;
      copyRightEye = false;
      editorTask.execute();
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Enable action bar "Up" functionality
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
    imageView = (ImageView) findViewById(R.id.editor_image);
    // FIT_CENTER sets the base matrix that getUserMatrix divides out.
    photoAttacher = new PhotoViewAttacher(imageView);
    photoAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
    
    LinearLayout adPlaceHolder = (LinearLayout) findViewById(R.id.adPlaceHolder);
    loadNativeAd(getString(R.string.google_ads_id_nativeadv_editors), adPlaceHolder);

    Intent intent = getIntent();
    // Missing extras are logged, not rejected.
    eyePoints = intent.getParcelableExtra("iin_eyepts");
    imagePath = intent.getStringExtra("iin_imfile");
    if (imagePath == null) this.analytics.logEvent(logTag, "OnCreateFileNull", 0);
    if (eyePoints == null) this.analytics.logEvent(logTag, "OnCreatePtsNull", 0);

    try {
      // If MaxImageSize throws, maxPixels is already 2250000 and maxPixelsOut keeps its initial
      // 4194304.
      maxPixels = 2250000;
      maxPixelsOut = MaxImageSize.getMaxPixels();
    } catch (Exception ex) {
      this.analytics.logEvent(logTag, "BMPLimitException", 0);
    }

    eyeSettings = new EyeSettings();
    SharedPreferences sharedPref = getSharedPreferences(NiceEyesLiveApp.getPrefsName(this), MODE_PRIVATE);
    if (eyeSettings == null) eyeSettings = new EyeSettings();
    // Loaded with the same preferences name and flag that onStop saves with, so the last chosen
    // colours come back.
    eyeSettings.load(sharedPref, false);

    // Shows the original photo while the floating button is held down.
    FloatingActionButton buttonFloating = (FloatingActionButton) findViewById(R.id.buttonFloating);
    buttonFloating.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Pressing shows the original photo and releasing shows the result. Both swaps keep the
        // current zoom the same way onProcessingComplete does.
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            if (humanBitmap != null) {
              if (imageView != null) imageView.setImageBitmap(humanBitmap);
            } else {
              analytics.logEvent(logTag,"ToggleImageNullBMPH",0);
            }

            if (photoAttacher != null){
              Matrix photoMatrix = new Matrix();
              photoMatrix.set(getUserMatrix());
              photoAttacher.update();
              photoAttacher.setDisplayMatrix(photoMatrix);
            }

            break;
          case MotionEvent.ACTION_UP:
            if (outBitmap != null) {
              if (imageView != null) imageView.setImageBitmap(outBitmap);
            } else {
              analytics.logEvent(logTag,"ToggleImageNullBMPO",0);
            }
            if (photoAttacher != null){
              Matrix photoMatrix = new Matrix();
              photoMatrix.set(getUserMatrix());
              photoAttacher.update();
              photoAttacher.setDisplayMatrix(photoMatrix);
            }
            break;
          default:
            break;
        }
        // Returning true consumes ACTION_DOWN, which lets this listener receive the matching
        // ACTION_UP.
        return true;
      }
    });

    editorTask = null;
    // onResume starts editing only after this is set.
    created = true;
    // Runs before the first run can start in onResume.
    jniCleanup();
  }

  @Override
  public void onDestroy() {
    // jniCleanup waits for a jniProcess still running on a cancelled task, so that no longer
    // writes into the bitmaps recycled below.
    jniCleanup();
    if (outBitmap != null) {
      outBitmap.recycle();
      outBitmap = null;
    }
    if (humanBitmap != null) {
      humanBitmap.recycle();
      humanBitmap = null;
    }
    // Detaches PhotoView's handling from the image view.
    photoAttacher.cleanup();
    editorTask = null;
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    // Settings are saved on every stop so that onCreate can reload them.
    SharedPreferences sharedPref = getSharedPreferences(NiceEyesLiveApp.getPrefsName(this), MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    if (eyeSettings != null) eyeSettings.save(editor, false);
    editor.apply();
    super.onStop();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Removes any spinner before the running task is cancelled below.
    dismissProgress();

    if (editorTask != null) {
      if (editorTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
        // cancel(true) may interrupt the background thread, and onPostExecute is skipped, so
        // bitmaps loaded or created by that run are not handed back.
        editorTask.cancel(true);
        // The cancelled run may not have sent its eye images, so the next run sends them again.
        copyLeftEye |= editorTask.copyLeftEye;
        copyRightEye |= editorTask.copyRightEye;
      }
    }
    // Cleared even when the task had already finished, so onResume configures a new run from the
    // activity's fields.
    editorTask = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each resume starts a fresh run, which also redoes any run that onPause cancelled.
    if (created) {
      startEditing();
    }
  }
}
