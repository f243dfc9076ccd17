/*
 * Lets the user tap both eyes on a photo, then passes the image path and the two points on to the
 * iris locating step. LoadImageTask decodes the image named by "iin_imfile" off the main thread
 * whenever the activity resumes without a running load, then hands the bitmap to the canvas view.
 * A progress dialog appears only if decoding takes longer than half a second. Pausing cancels a
 * running load and dismisses any dialogs, and destroying recycles the shown bitmap. After the
 * first successful load on the device, the help tips are shown once.
 */
package com.brirato.niceeyeslivk;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.brirato.vyslib.ImageLoader;
import com.brirato.vyslib.ImageResult;
import com.brirato.vyslib.TipsDialogFragment;
import com.brirato.vyslib.Utils;

import java.lang.ref.WeakReference;

public class ActivityLocateEyes extends AdActivityBase
{
	@Override
	final protected int getLayoutId()
	{
		return R.layout.activity_locate_eyes;
	}

	@Override
	final protected String getLogTag()
	{
		return tag;
	}

	@Override
	public final void onHelpClicked()
	{
		// One help page, described by parallel arrays of an image, its text and an alignment
		// value.
		final int[] resId = new int[] { R.drawable.help_eyes };
		final String [] messages = new String[] { getString(R.string.help_eyes) };
		final int [] textAlignments = new int [] { 0 };
		tipsFragment = TipsDialogFragment.newInstance(resId, messages, textAlignments);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(tipsFragment, "fragment_eyeloctips");
		// commitAllowingStateLoss lets this run even after the activity's state has been saved,
		// for example when a load finishes late.
		ft.commitAllowingStateLoss();
	}

	private final String tag = "ActivityLocateEyes";
	private String imagePath = null;
	private ImageViewLocateEyes canvas = null;
	private LoadImageTask loadTask = null;

	/**
	 * Static, so the timer callback reaches it through the class; only one dialog is tracked,
	 * shared by every instance.
	 */
	static ProgressDialog progressDialog;
	/**
	 * Dismiss can throw if the dialog's window is no longer attached, so failures are only logged.
	 * The field is cleared in every case.
	 */
	private void dismissProgressDialog()
	{
		try
		{
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
		catch ( IllegalArgumentException iae )
		{
			analytics.logError(logTag, "DismissProgressDialogIAEx", 0);
		}
		catch (Exception e)
		{
			analytics.logError(logTag, "DismissProgressDialogEx", 0);
		}
		finally
		{
			progressDialog = null;
		}
	}

	/**
	 * Checks the two tapped points and, if they are far enough apart, starts the iris step with
	 * the points ordered left, then right.
	 */
	public void ButtonDoneOnClick(MenuItem item)
	{
		if (canvas == null)
		{
			analytics.logError( logTag, "DoneClickCanvasNull", 0 );
			return;
		}
		PointF leftEyePt = canvas.firstEye;
		PointF rightEyePt = canvas.secondEye;

		if (leftEyePt == null || rightEyePt == null)
		{
			analytics.logError( logTag, "DoneClickEyesNull", 0 );
			return;
		}

		// reorder pts from left-to-right
		if (leftEyePt.x > rightEyePt.x)
		{
			PointF tmpPt = rightEyePt;
			rightEyePt = leftEyePt;
			leftEyePt = tmpPt;
		}

		// the eyes must be more than 10 pixels apart in image coordinates
		boolean eyesApart = true;
		// The distance test is skipped when the image size is not known yet, and the points then
		// pass.
		if (canvas.imageWidth > 0 && canvas.imageHeight > 0)
		{
			// Example: points that map to (100,200) and (106,208) in image pixels are sqrt(36 +
			// 64) = 10 apart, which is not more than 10, so they are rejected.
			PointF firstImPt = ImageViewLocateEyes.toImageCoords(canvas.firstEye, canvas.imageWidth, canvas.imageHeight);
			PointF secondImPt = ImageViewLocateEyes.toImageCoords(canvas.secondEye, canvas.imageWidth, canvas.imageHeight);
			float dx = firstImPt.x - secondImPt.x;
			float dy = firstImPt.y - secondImPt.y;
			// Written as a negated comparison so that a NaN distance is rejected too.
			if (!(Math.sqrt(dx * dx + dy * dy) > 10.0))
				eyesApart = false;
		}

		if (! eyesApart)
		{
			analytics.logEventDetail( logTag, "DoneClickEyeDist", leftEyePt.x + "," + rightEyePt.x + "," + leftEyePt.y + "," + rightEyePt.y );

			Utils.showMessage(getString(R.string.err_eyedist), 2, this);
			return;
		}

		Intent intent = new Intent(this, ActivityLocateIris.class);
		intent.putExtra("iin_imfile", imagePath);
		// PointF is Parcelable, so the points travel as intent extras.
		intent.putExtra("iin_leyept", leftEyePt);
		intent.putExtra("iin_reyept", rightEyePt);
		startActivity(intent);
	}

	/**
	 * Static, so it holds no implicit reference to the activity. onResume sets imagePath,
	 * targetWidth, targetHeight and timer before execute().
	 */
	static final class LoadImageTask extends AsyncTask<Void, Void, Bitmap>
	{
		private final String tag = "ActivityLocateEyes";

		// use weak reference to prevent the activity originating the request from leaking
		WeakReference<ActivityLocateEyes> activityRef;

		public LoadImageTask(ActivityLocateEyes thatActivity)
		{
			super();

			activityRef = new WeakReference<ActivityLocateEyes>(thatActivity);
		}

		private void reportError(String action, Integer reason)
		{
			// Nothing is reported once the task has been cancelled.
			if ( isCancelled() )
				return;
			ActivityLocateEyes activity = activityRef.get();
			if ( activity != null )
			{
				activity.analytics.logError(tag, action, reason.intValue());
			}
		}

		/**
		 * Started in onPreExecute and cancelled when the task finishes or is cancelled, so it has
		 * to be assigned before execute().
		 */
		CountDownTimer timer;
		int targetWidth;
		int targetHeight;
		String imagePath;

		@Override
		protected Bitmap doInBackground(Void... params)
		{
			Bitmap retval = null;

			if (isCancelled()) return retval;
			Bitmap.Config bmpConfig = Bitmap.Config.RGB_565;

			// limit the number of pixels loaded to 1500 x 1500
			int targetLongSide = 1500;
			int targetShortSide = 1500;
			int targetPixels = targetLongSide * targetShortSide;
			// The cap is the screen area or 1500 x 1500 = 2,250,000 pixels, whichever is smaller;
			// a 1080 x 1920 screen gives 2,073,600.
			int maxPixels = targetWidth * targetHeight;
			if (maxPixels > targetPixels)
				maxPixels = targetPixels;
			int maxDimension = MaxImageSize.getMaxDimension();
			ImageResult res = ImageLoader.loadBitmap( imagePath, null, maxPixels, maxDimension, false, bmpConfig );

			// A failed load is only logged; the result, possibly null, still goes on to
			// onPostExecute, and onBitmapLoaded handles a null bitmap.
			if (res.bitmap == null || res.status != ImageLoader.LOADED)
				reportError("NullBmp", res.status);
			retval = res.bitmap;

			return retval;
		}

		@Override
		protected void onCancelled(Bitmap result)
		{
			// Once cancel() is called, AsyncTask runs onCancelled instead of onPostExecute, so
			// both paths stop the timer.
			timer.cancel();
			ActivityLocateEyes activity = activityRef.get();
			if ( activity != null )
				activity.dismissProgressDialog();
		}

		@Override
		protected void onPreExecute()
		{
			timer.start();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			super.onPostExecute(result);
			timer.cancel();
			if ( isCancelled() )
				return;
			ActivityLocateEyes activity = activityRef.get();
			if ( activity == null )
			{
				reportError("activityRefNULL", 0);
				return;
			}
			// The dialog is dismissed before the bitmap is handed over.
			activity.dismissProgressDialog();
			activity.onBitmapLoaded(result);
		}
	}

	/**
	 * Clears loadTask on every path so that the next onResume starts afresh. The first-time help
	 * check runs whenever a non-null bitmap reaches an existing canvas, even if setImage returned
	 * false.
	 */
	public final void onBitmapLoaded(Bitmap bmp)
	{
		if (bmp != null)
		{
			if (canvas != null)
			{
				if (! canvas.setImage(bmp))
					analytics.logError(logTag, "ThreadCompleteSetImNull", 0);
			}
			else
			{
				analytics.logError(logTag, "ThreadCompleteImCanvasNull", 0);
				loadTask = null;
				return;
			}
		}
		else
		{
			analytics.logError(logTag, "ThreadCompleteBMPNull", 0);
			loadTask = null;
			return;
		}

		loadTask = null;

		SharedPreferences sp = getSharedPreferences( NiceEyesLiveApp.getPrefsName(), Context.MODE_PRIVATE );
		// The flag defaults to true, so the tips show on the first load and the stored false stops
		// them after that.
		if ( sp.getBoolean( "bLocEyeFirstTime", true ) )
		{
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean( "bLocEyeFirstTime", false ).apply();
			onHelpClicked();
		}
	}

	private DialogFragment tipsFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		showHelpMenu = true;

		super.onCreate( savedInstanceState );

		AppCompatDelegate delegate = getDelegate();
		delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Toolbar toolbarBottom = (Toolbar)findViewById(R.id.toolbar_bottom_eyeloc);
		toolbarBottom.inflateMenu(R.menu.menu_activity_locateeyes);

		LinearLayout adPlaceHolder = (LinearLayout)findViewById( R.id.adPlaceHolder );
		loadNativeAd(getString(R.string.google_ads_id_nativeadv_locators), adPlaceHolder);

		canvas = (ImageViewLocateEyes)findViewById(R.id.canvas);

		Intent intent = getIntent();
		// Only stored here; the image is loaded in onResume.
		imagePath = intent.getStringExtra("iin_imfile");
	}
	
	@Override
	public void onDestroy()
	{
		if ( canvas != null )
		{
			// The bitmap is detached from the view before it is recycled, so the view never draws
			// a recycled bitmap.
			BitmapDrawable bmpDraw = (BitmapDrawable)canvas.getDrawable();
			if ( bmpDraw != null )
			{
				Bitmap bmp = bmpDraw.getBitmap();
				canvas.setImageDrawable(null);
				canvas.setImageBitmap(null);
				if ( bmp != null )
					bmp.recycle();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		if (loadTask != null)
		{
			// Only a running task is cancelled; cancel(true) may interrupt the background thread,
			// and onCancelled then stops the timer and the dialog.
			if (loadTask.getStatus().equals(AsyncTask.Status.RUNNING))
				loadTask.cancel(true);
		}
		// Cleared in every case, so onResume always starts a new load after a pause.
		loadTask = null;
		if ( tipsFragment != null )
			tipsFragment.dismissAllowingStateLoss();
		dismissProgressDialog();

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		boolean needsNewLoad = true;
		if ( loadTask != null )
		{
			needsNewLoad = ( ! loadTask.getStatus().equals(AsyncTask.Status.RUNNING) );
		}
		if ( needsNewLoad )
		{
			// The screen size sets the pixel limit used in doInBackground.
			Point sz = Utils.getScreenSize(this);

			loadTask = new LoadImageTask(this);
			final LoadImageTask task = loadTask;
			task.imagePath = this.imagePath;
			task.targetWidth  = sz.x;
			task.targetHeight = sz.y;
			// show the progress dialog only if loading takes longer than half a second
			task.timer = new CountDownTimer(500, 500 + 1)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
				}

				@Override
				public void onFinish()
				{
					ActivityLocateEyes activity = task.activityRef.get();
					if ( activity == null || activity.isFinishing() )
						return;
					
					// Reuses a dialog that is already showing instead of stacking a second one.
					if ( progressDialog == null || ! progressDialog.isShowing() )
					{
						progressDialog = new ProgressDialog(activity);
						progressDialog.setTitle(activity.getString(R.string.dialog_progress_title_openimage));
						progressDialog.setMessage(activity.getString(R.string.dialog_progress_msg_openimage));
						progressDialog.setIndeterminate(true);
					    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						// Back closes only the dialog; no listener is attached, so the load goes
						// on.
						progressDialog.setCancelable(true);
					    progressDialog.setIndeterminate(true);
						progressDialog.show();
					}
				}
			};
			loadTask.execute();
		}
	}
}
