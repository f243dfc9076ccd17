/*
 * Live camera activity that recolours eyes in each preview frame through native code. processFrame
 * receives a YUV frame and an output surface from the base class. When needsReapply is set, it
 * first pushes the current eye colour setting to native code, then renders the frame with the
 * current blend. The colour is picked in a chooser started for result, and a changed choice sets
 * needsReapply so the next frame applies it. Settings load from shared preferences in onCreate,
 * the seekbar edits the blend, and onStop writes them back.
 */
package com.brirato.niceeyeslivk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;

import com.brirato.vyslib.ImageLoader;
import com.brirato.vyslib.ImageResult;
import com.brirato.vyslib.Utils;

public class ActivityLive extends ActivityLiveBase
{
	@Override
	final protected int getLayoutId()
	{
		return R.layout.activity_live;
	}

	@Override
	final protected String getLogTag()
	{
		return tag;
	}

	EyeDatabase eyeDatabase;
	protected EyeSettings eyeSettings;
	/**
	 * Native entry points; the Java side treats any non-zero return as worth logging and carries
	 * on.
	 */
	private static native int jniSetEyeColorBitmap(final Bitmap image, boolean preserveBrightness);
	private static native int jniSetEyeColorHSV(int centerRed, float redTolerance, float greenBlueTolerance, boolean preservebrightness);
	private static native int jniSetEyeColorNone();
	private static native int jniProcessFrame(final byte[] yuv, Surface outSurface, float blend, int flags);

	private final String tag = "ActivityLive";

	/**
	 * Starts true so the first processed frame sends the loaded colour to native code. It is
	 * cleared before the work, so a load that fails or throws is not retried on every frame.
	 */
	private boolean needsReapply = true;

	// range of the blend value controlled by the seekbar
	private final float minBlend = 0.15f;
	private final float maxBlend = 1.0f;
	/**
	 * Seekbar position from 0 to maxProgress, mapped linearly onto minBlend..maxBlend. For
	 * example, 50 gives 0.5 * 0.85 + 0.15 = 0.575.
	 */
	int blendProgress = 0;
	private final int maxProgress = 100;

	@Override
	protected final int processFrame(byte[] yuv, Surface outSurface, boolean bDetectFaces)
	{
		if (needsReapply)
		{
			needsReapply = false;
			// currentEye holds the set index and then the id within that set, used as the two
			// lookup keys into the colour table.
			EyeDatabase.EyeColorSetting ecs = eyeDatabase.colors.get(eyeSettings.currentEye[0]).get(eyeSettings.currentEye[1]);
			if (ecs.mode == EyeDatabase.EyeColorMode.COPY)
			{
				try
				{
					// COPY mode takes its colours from the stored eye image for the current set
					// and id, loaded as ARGB_8888.
					ImageResult imRes = eyeDatabase.loadEyeBitmap(this, eyeSettings.currentEye[0], eyeSettings.currentEye[1], 300, 300, 0, Bitmap.Config.ARGB_8888);
					if (imRes.status != ImageLoader.LOADED)
						analytics.logError(tag, "ProcImBmpErr", imRes.status);
					if (imRes.bitmap == null)
						analytics.logError(tag, "ProcImagempNull", imRes.status);
					// Reached even when the status is not LOADED or the bitmap is null; those
					// cases are only logged above.
					int ret = jniSetEyeColorBitmap(imRes.bitmap, ecs.preserveBrightness);
					if ( ret != 0 )
						analytics.logEvent(tag, "jniSetEyeColorBitmap", ret);
					// Recycled right after the native call, so the Java side keeps no eye image
					// between reapplies.
					if (imRes.bitmap != null)
						imRes.bitmap.recycle();
				}
				catch (Exception e)
				{
					// On any exception the frame below is still processed, using whatever colour
					// native code already holds.
					analytics.logError(tag, "ProcImBmpOpenEx", 0);
				}
			}
			else if (ecs.mode == EyeDatabase.EyeColorMode.NATURAL)
			{
				// Only the first colour entry is passed on.
				int ret = jniSetEyeColorHSV(ecs.colors[0].centerRed, ecs.colors[0].redTolerance, ecs.colors[0].greenBlueTolerance, ecs.preserveBrightness);
				if ( ret != 0 )
					analytics.logEvent(tag, "jniSetEyeColorHSV", ret);
			}
			else if (ecs.mode == EyeDatabase.EyeColorMode.NOCHANGE)
			{
				int ret = jniSetEyeColorNone();
				if ( ret != 0 )
					analytics.logEvent(tag, "jniSetEyeColorNone", ret);
			}
		}
		
		// flags is 1 when face detection is requested for this frame and 0 otherwise.
		return jniProcessFrame(yuv, outSurface, eyeSettings.blend, ((bDetectFaces) ? 1 : 0));
	}

	// the return to the chooser is made via ActivityForResult()
	public void buttonEyeColorOnClick(View v)
	{
		// The colour can't be changed while recording; the user gets a message and the chooser is
		// not opened.
		if ( recording )
		{
			Utils.showMessage(getString(R.string.err_notwhilerecording), 1, this);
			return;
		}
		Intent intent = new Intent(this, ActivityChooserEyeColor.class);
		// 322 is the request code that onActivityResult matches.
		startActivityForResult( intent, 322 );
	}

	// returning from eye set/colour chooser launched with startActivityForResult()
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult( requestCode, resultCode, data );
		if ( requestCode == 322 && resultCode == Activity.RESULT_OK )
		{
			if ( data != null )
			{
				// Set 1, id 8 is used when the chooser returns without these extras.
				int newEyeSet = data.getIntExtra("eyeset", 1);
				int newEyeId = data.getIntExtra("eyeid", 8);
				if ( eyeSettings.currentEye[0] != newEyeSet || eyeSettings.currentEye[1] != newEyeId )
				{
					eyeSettings.currentEye[0] = newEyeSet;
					eyeSettings.currentEye[1] = newEyeId;
					eyeSettings.selectedEye[0] = eyeSettings.currentEye[0];
					eyeSettings.selectedEye[1] = eyeSettings.currentEye[1];
					// Reapplies only on a real change, so confirming the same eye again does not
					// reload the image.
					needsReapply = true;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );

		eyeSettings = new EyeSettings();

		// load settings
		SharedPreferences sp = getSharedPreferences( NiceEyesLiveApp.getPrefsName(this), Context.MODE_PRIVATE );
		if ( eyeSettings == null )
			eyeSettings = new EyeSettings();
		// Loads the saved values before the seekbar below reads blend.
		eyeSettings.load( sp, true );

		SeekBar seekbar = (SeekBar)findViewById(R.id.seekbar_blend);
		seekbar.setMax(maxProgress);
		// normalise to 0 - 1
		float blendNormalised = ( eyeSettings.blend - minBlend ) / ( 1.0f - minBlend );
		// then regurgitate in the form of a seekbar progress level
		blendProgress = (int)( blendNormalised * (float)maxProgress );
		// Example: a saved blend of 0.575 gives (0.575 - 0.15) / 0.85 = 0.5, which is progress 50.
		seekbar.setProgress(blendProgress);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				blendProgress = progress;
				// Inverse of the mapping in onCreate: progress 100 gives 1.0 and 0 gives 0.15. The
				// next frame picks up the change because processFrame reads eyeSettings.blend each
				// time.
				eyeSettings.blend = ( (float)blendProgress / (float)maxProgress * (maxBlend - minBlend) ) + minBlend;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		eyeDatabase = new EyeDatabase();
	}

	@Override
	public void onStop()
	{
		// write settings
		SharedPreferences sp = getSharedPreferences(NiceEyesLiveApp.getPrefsName(this), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if ( eyeSettings != null )
			eyeSettings.save( editor, true );
		// apply() writes asynchronously, so onStop does not wait on disk.
		editor.apply();

		super.onStop();
	}
}
