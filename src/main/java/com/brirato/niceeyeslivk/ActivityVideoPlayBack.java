/*
 * Plays a video whose file path arrives as an intent extra, showing a spinner until the player is
 * prepared, and lets the user save a copy to storage or share a copy through a chooser. Both
 * actions first ask for write permission on API 23 and later. If permission is not yet held,
 * onRequestPermissionsResult reruns the action by its request code. Copies run on a background
 * thread behind a second spinner. The videoSaved flag is kept across recreation and decides
 * whether back or up exits at once or asks first. The playback position is saved and restored by
 * seeking.
 */
package com.brirato.niceeyeslivk;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brirato.vyslib.FileUtils;
import com.brirato.vyslib.StorageUtils;
import com.brirato.vyslib.Utils;

import java.io.File;

public class ActivityVideoPlayBack extends AdActivityBase {
    /**
     * Returned by getLogTag for the base class.
     */
    private final String tag = "ActivityVideoPlayer";

    VideoView videoView;
    private String videoPath;
    /**
     * Position in milliseconds restored from instance state; 0 means a fresh start, so onPrepared
     * starts playback instead of pausing.
     */
    int savedPosition = 0;
    /**
     * Becomes true once the user picks save or share, even before permission is granted, and then
     * stops the exit confirmation.
     */
    private boolean videoSaved = false;
    private final String videoSavedKey = "VideoSaved";

    /**
     * Destination file, created anew by StorageUtils on each save or share and read by the copy
     * thread.
     */
    public File videoFile;

    /**
     * The two request codes tell onRequestPermissionsResult which action to resume after the
     * permission prompt.
     */
    private final int savePermissionRequestCode = 101;
    private final int sharePermissionRequestCode = 102;

    /**
     * Static, so one reference is shared by every instance of this activity; the dismiss helpers
     * reset them to null.
     */
    private static ProgressDialog loadDialog;
    private static ProgressDialog saveDialog;

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_videoplayback;
    }

    @Override
    protected final String getLogTag() {
        return tag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Show the home/up button in the action bar
	getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	LinearLayout adPlaceHolder = (LinearLayout) findViewById(R.id.adPlaceHolder);
	loadNativeAd(getString(R.string.google_ads_id_nativeadv_videoplayer), adPlaceHolder);

	// Restores the flag after recreation so a saved or shared video still exits without the
	// confirmation dialog.
	if (savedInstanceState != null) {
	    videoSaved = savedInstanceState.getBoolean(videoSavedKey);
	} else {
	    videoSaved = false;
	}

	Intent intent = getIntent();
	videoPath = intent.getStringExtra("iin_vidfile");

        videoView = (VideoView) findViewById(R.id.video_view);
	// Without the view, onCreate returns before the spinner and the player listeners are set up.
	if (videoView == null) {
	    analytics.logEvent(logTag, "NullVideoView", 0);
            return;
	}

        // A new spinner is built only when none is showing, which avoids stacking a second one.
        if ((loadDialog == null) || (!loadDialog.isShowing())) {
            loadDialog = new ProgressDialog(this);
            loadDialog.setTitle(getString(R.string.dialog_loadvideo_title));
            loadDialog.setMessage(getString(R.string.dialog_loadvideo_msg));
            loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadDialog.setCancelable(true); 
            loadDialog.setIndeterminate(true);
            loadDialog.show();
        }

	try {
	    MediaController mediaController = new MediaController(this);
            videoView.setMediaController(mediaController);
            videoView.setVideoPath(videoPath);
        } catch (Exception e) {
	    analytics.logEvent(logTag, "VideoPlayEx", 0);
            dismissLoadDialog();
        }

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	    @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		dismissLoadDialog();
		analytics.logEvent(logTag, "VideoPlayError", 0);
                // Returning false leaves the error unhandled, so VideoView applies its default
                // error handling.
                return false;
            }
        });

	videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
             @Override
	     public void onPrepared(MediaPlayer mp) {
		 dismissLoadDialog();
		 if (videoView != null) {
		     // Seeking before choosing start or pause means a restored position of 42000 ms shows
		     // that frame paused, while 0 plays from the beginning.
		     videoView.seekTo(savedPosition);
		     if (savedPosition == 0) {
		         videoView.start();
		     } else {
			 videoView.pause();
		     }
		 }
	     }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_videoplayback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	int id = item.getItemId();

	if (id == R.id.action_savevideo) {
	    // The flag is set before the permission check, so even a denied request lets back exit
	    // without confirmation.
	    videoSaved = true;
	    // True only when permission is already held or not needed; otherwise saveVideo runs later
	    // from the permission result.
	    if (requestWriteStoragePermission(savePermissionRequestCode)) {
		saveVideo();
	    }
	    return true;
	}

	if (id == R.id.action_sharevideo) {
	    videoSaved = true;
	    if (requestWriteStoragePermission(sharePermissionRequestCode)) {
		shareVideo();
	    }
	    return true;
	}

	// The up button follows the same exit rule as back.
	if (id == android.R.id.home) {
	    if (videoSaved) {
		finish();
	    } else {
		showExitDialog();
	    }
	    return true;
	}

	return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
	if (videoSaved) {
	    super.onBackPressed();
	} else {
	    showExitDialog();
	}
    }

    /**
     * Checks the destination and source, shows the save spinner, then copies on a worker thread. A
     * copyFile result of 0 counts as success; any other value is logged as the event value.
     */
    private void saveVideo() {
	videoFile = StorageUtils.createVideoFile(this, getString(R.string.app_name));
	if (videoFile == null) {
	    analytics.logEvent(logTag, "VidSaveFileNull", 0);
	    Utils.showMessage(getString(R.string.videosaveerr), 1, this);
  	    return;
	}

	if ((videoPath == null) || (videoPath.isEmpty())) {
	    Utils.showMessage(getString(R.string.videosaveerr), 1, this);
	    analytics.logEvent(logTag, "VidSaveDstFileNull", 0);
	    return;
	}
		    
	showSaveDialog();

	Thread videoCopyThread = new Thread() {
	    public void run() {
		try {
	            int copyResult = FileUtils.copyFile(videoPath, videoFile.getAbsolutePath());
		    if (copyResult == 0) {
                        Uri localUri= Uri.fromFile(videoFile);
                        // The scan broadcast lets media apps index the new file.
                        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
                        sendBroadcast(i);
			String saveMsg = getString(R.string.videosavedto) + " " + videoFile.getAbsolutePath();
			Utils.showMessage(saveMsg, 3, ActivityVideoPlayBack.this);
		    } else {
			Utils.showMessage(getString(R.string.videosaveerr), 1, ActivityVideoPlayBack.this);
			analytics.logEvent(logTag, "VideoSaveFail", copyResult);
		    }
		    // The spinner is closed on both result branches and again in the catch.
		    dismissSaveDialog();
		} catch (Exception e) {
		    dismissSaveDialog();
		    Utils.showMessage(getString(R.string.videosaveerr), 1, ActivityVideoPlayBack.this);
		}
            }
	};
        videoCopyThread.start();
    }

    /**
     * Follows the same path as saveVideo, but after a successful copy it scans the file with
     * MediaScannerConnection and shares the content Uri the scan returns.
     */
    private void shareVideo() {
	videoFile = StorageUtils.createVideoFile(this, getString(R.string.app_name));
	if (videoFile == null) {
	    analytics.logEvent(logTag, "OnShareVidSaveFileNull", 0);
	    Utils.showMessage(getString(R.string.videoshareerr), 1, ActivityVideoPlayBack.this);
  	    return;
		    
	}

	if ((videoPath == null) || (videoPath.isEmpty())) {
	    analytics.logEvent(logTag, "OnShareVidSaveDstFileNull", 0);
	    Utils.showMessage(getString(R.string.videoshareerr), 1, ActivityVideoPlayBack.this);
	    return;
	}

	showSaveDialog();

	Thread videoCopyThread = new Thread() {
	    public void run() {
            try {
                int copyResult = FileUtils.copyFile(videoPath, videoFile.getAbsolutePath());
                if (copyResult == 0) {
		    // The share intent is built inside the scan callback because EXTRA_STREAM needs the
		    // Uri that the scan produces.
		    MediaScannerConnection.scanFile(getApplicationContext(),
				                    new String[]{videoFile.getAbsolutePath()},
                                                    null,
                                                    new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
							    Intent shareVideoIntent = new Intent(Intent.ACTION_SEND);
						            // The MIME type is fixed, whatever the source file holds.
						            shareVideoIntent.setType("video/mp4");
						            shareVideoIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.videoshare_subject));
							    shareVideoIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.videoshare_title));
							    shareVideoIntent.putExtra(Intent.EXTRA_STREAM, uri);
							    shareVideoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

	                    	    		    // When no app can take the intent, a snackbar is shown
	                    	    		    // instead of the chooser.
	                    	    		    if (!Utils.isIntentAvailable(shareVideoIntent, ActivityVideoPlayBack.this)) {
				    			View rootView = findViewById(R.id.root);
				    			Utils.showSnackbar(rootView, getString(R.string.error_videoshare_nointent));
				    			return;
			    		    		}
									
							    startActivity(Intent.createChooser(shareVideoIntent, getString(R.string.dialog_videoshare_title)));
							}
						    });
			// Runs right after the scan is requested, so the spinner closes before the scan
			// callback fires.
			dismissSaveDialog();
		} else {
		    analytics.logEvent(logTag, "VideoShareFail", copyResult);
		    Utils.showMessage(getString(R.string.videoshareerr), 1, ActivityVideoPlayBack.this);
		    dismissSaveDialog();
		}
	    } catch (Exception e) {
		dismissSaveDialog();
		Utils.showMessage(getString(R.string.videoshareerr), 1, ActivityVideoPlayBack.this);
	    }
	}
        };
	videoCopyThread.start();
    }

    private void showSaveDialog() {
        // Same reuse rule as the load spinner: a new dialog is built only when none is showing.
        if ((saveDialog == null) || (!saveDialog.isShowing())) {
            saveDialog = new ProgressDialog(this);
            saveDialog.setTitle(getString(R.string.dialog_savevideo_title));
            saveDialog.setMessage(getString(R.string.dialog_savevideo_msg));
            saveDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            saveDialog.setCancelable(true); 
            saveDialog.setIndeterminate(true);
            saveDialog.show();
        }
    }

    private void dismissSaveDialog() {
        try {
            if ((saveDialog != null) && (saveDialog.isShowing())) {
                saveDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
	    analytics.logEvent(logTag, "DismissProgressDialogSaveIAEx", 0);
        }  catch (Exception e) {
	    analytics.logEvent(logTag, "DismissProgressDialogSaveEx", 0);
        } finally {
            // Clearing in finally, even when dismiss throws, lets the next showSaveDialog build a
            // fresh dialog.
            saveDialog = null;
        }
    }

    /**
     * Called from onPrepared, onError, the setup catch and onPause, so it must tolerate an already
     * dismissed or null dialog.
     */
    final void dismissLoadDialog() {
        try {
            if ((loadDialog != null) && (loadDialog.isShowing())) {
                loadDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
	    analytics.logEvent(logTag, "DismissProgressDialogIAEx", 0);
        }  catch (Exception e) {
	    analytics.logEvent(logTag, "DismissProgressDialogEx", 0);
        } finally {
            loadDialog = null;
        }
    }

    @TargetApi(23)
    private boolean requestWriteStoragePermission(int permissionRequestCode) {
	// Before API 23 the permission is granted at install, so the method returns true right away.
	if (Build.VERSION.SDK_INT >= 23) {
            String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // The rationale message is shown in addition to the request, not instead of it.
                if (shouldShowRequestPermissionRationale(permission)) {
		    String infoMsg = getString(R.string.needwritepermission2_video);
		    Utils.showMessage(infoMsg, 2, this);
                }
                // Returns false so the caller waits; the request code comes back through
                // onRequestPermissionsResult.
                requestPermissions(new String[]{permission}, permissionRequestCode);
                return false;
            }
	}
	return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);
	savedInstanceState.putBoolean(videoSavedKey, videoSaved);
	if (videoView != null) {
            // The position is read before pausing and is restored in onRestoreInstanceState.
            savedInstanceState.putInt("Position", videoView.getCurrentPosition());
            videoView.pause();
	}
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	// getInt yields 0 when the key is absent, for example when videoView was null at save time,
	// which matches a fresh start.
	savedPosition= savedInstanceState.getInt("Position");
	if (videoView != null) {
            // Seeks early; onPrepared seeks again to the same position and keeps playback paused.
            videoView.seekTo(savedPosition);
	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
	// Results for other request codes are ignored.
	if ((requestCode != savePermissionRequestCode) && (requestCode != sharePermissionRequestCode)) { 
	    return;
	}

	boolean noGrantResults = false;

        // An empty results array means the request was interrupted.
        if (grantResults != null && grantResults.length > 0) {
	    // All good!
        } else {
	    analytics.logEvent(logTag, "GrantPermissionResultNull", 0);
	    noGrantResults = true;
	}

	// An empty result, from an interrupted request, or a first entry not granted stops the
	// action. Otherwise the saved or shared action proceeds by request code.
	if (noGrantResults || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            View rootView = findViewById(R.id.root);
	    Utils.showSnackbar(rootView, getString(R.string.needwritepermission_video));
	} else if (savePermissionRequestCode == requestCode) {
	    saveVideo();
	} else if (sharePermissionRequestCode == requestCode) {
            shareVideo();
	}
    }

    @Override
    public void onPause() {
	// Both spinners close whenever the activity pauses, and their static references are cleared.
	dismissLoadDialog();
	dismissSaveDialog();
	super.onPause();
    }

    /**
     * Kept in a field so onStop can dismiss a dialog still on screen.
     */
    private AlertDialog exitDialog = null;
    private void showExitDialog() {
        // The dialog is not cancelable. The positive button finishes the activity, and the
        // negative button, with a null listener, only closes the dialog.
        exitDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.dialogexit_title)
        	.setMessage(R.string.dialogexit_msg)
        	.setCancelable(false)
        	.setPositiveButton(R.string.dialogexit_pos,
			           new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
				    finish();
				}
			    })
        	.setNegativeButton(R.string.dialogexit_neg, null)
        	.show();
    }

    @Override
    public void onStop() {
        // Dismisses the exit dialog when the activity stops; the field still refers to it
        // afterwards.
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        super.onStop();
    }
}
