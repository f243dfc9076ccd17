/*
 * Shows one image file, named by the "inimfile" intent extra, in a zoomable view and offers
 * delete, info and share actions from the action bar. onCreate reads the path, attaches the zoom
 * helper to the view and decodes the file as RGB_565, passing -1 for both size limits. The same
 * path field then drives every menu action. Deleting removes the file and its media store row and
 * then closes the viewer, while sharing sends a content or file URI through a chooser. onDestroy
 * releases the zoom helper created in onCreate.
 */
package com.brirato.niceeyeslivk;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatDelegate;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirato.vyslib.ImageLoader;
import com.brirato.vyslib.ImageResult;
import com.brirato.vyslib.Utils;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;

public class ActivityImageViewer extends AdActivityBase
{
	@Override
	final protected int getLayoutId()
	{
		return R.layout.activity_imageviewer;
	}

	@Override
	final protected String getLogTag()
	{
		return tag;
	}

	private final String tag = "ActivityImageViewer";

	/**
	 * Set once from the intent in onCreate; when the extra is absent it stays null and the delete
	 * action then does nothing.
	 */
	String imagePath;
	private ImageView imageView;
	/**
	 * Zoom and pan helper bound to imageView, refreshed with update() after the bitmap is set and
	 * released in onDestroy.
	 */
	PhotoViewAttacher zoomer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		AppCompatDelegate delegate = getDelegate();
		delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		LinearLayout adPlaceHolder = (LinearLayout)findViewById(R.id.adPlaceHolder);
		loadNativeAd(getString(R.string.google_ads_id_nativeadv_imageviewer), adPlaceHolder);
		
		Intent intent = getIntent();
		imagePath = intent.getStringExtra("inimfile");

		imageView = (ImageView)findViewById(R.id.imZoomPan);
		zoomer = new PhotoViewAttacher( imageView );
		zoomer.setScaleType( ImageView.ScaleType.FIT_CENTER );
		if (imageView == null)
		{
			analytics.logError(logTag, "NullImViewOnLoad", 0);
			return;
		}
		
		// Only status LOADED with a non-null bitmap counts as loaded. On any other result the error
		// is logged with its status and the view is left empty.
		ImageResult imRes = ImageLoader.loadBitmap(imagePath, null, -1, -1, false, Bitmap.Config.RGB_565);
		if (imRes != null && imRes.bitmap != null && imRes.status == ImageLoader.LOADED)
		{
			if (imageView != null)
				imageView.setImageBitmap(imRes.bitmap);
			if (zoomer != null)
				zoomer.update();
		}
		else
		{
			if (imRes != null)
				analytics.logError(logTag, "LoadImBmpErr", imRes.status);
			else
				analytics.logError(logTag, "LoadImBmpNull", 0);
			return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_imageviewer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// The Up button only finishes this activity, returning to whatever is below it on the back
		// stack.
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}
		else if(id == R.id.action_deleteimage)
		{
			// Deleting needs an explicit choice: the dialog can't be cancelled by Back or an
			// outside touch, and the negative button has no listener, so it only dismisses.
			AlertDialog.Builder adb = new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_deleteim_title)
			.setMessage(R.string.dialog_deleteim_msg)
			.setCancelable(false)
			.setPositiveButton(R.string.dialog_deleteim_pos, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// If there is no path, the file is already gone or it can't be deleted, the
					// dialog just closes and the viewer stays open.
					if (imagePath != null)
					{
						File fi = new File(imagePath);
						if (fi.exists() && fi.delete())
						{
							String path = fi.getAbsolutePath();
							Context context = ActivityImageViewer.this;
							String[] projection = { MediaStore.Images.Media._ID };
							// The media store row is matched on its DATA column, the file's
							// absolute path, so that its _ID can build the content URI passed to
							// delete.
							String selection = MediaStore.Images.Media.DATA + " = ?";
							String[] selectionArgs = { path };
							ContentResolver contentResolver = context.getContentResolver();
							Cursor c = contentResolver.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
							if (c.moveToFirst())
							{
								long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
								Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
								// remove entry from media store
								contentResolver.delete(uri, null, null);
							}
							// The cursor is closed whether or not a row matched, before the
							// activity finishes.
							c.close();

							// The viewer closes only after the file was really deleted, since
							// there is nothing left to show.
							ActivityImageViewer.this.finish();
						}
					}
				}
			})
			.setNegativeButton(R.string.dialog_deleteim_neg, null);

			adb.create().show();

			return true;
		}
		else if(id == R.id.action_info)
		{
			String msg = getString(R.string.dialog_imageinfo_msg) + " " + imagePath;
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setCancelable(true);
			adb.setTitle(R.string.dialog_imageinfo_title);
			adb.setMessage(msg);
			adb.setNegativeButton(R.string.dialog_imageinfo_close, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			adb.create().show();

			return true;
		}
		else if(id == R.id.action_shareimage)
		{
			Uri fileUri;
			if (Build.VERSION.SDK_INT >= 24)
			{
				fileUri = FileProvider.getUriForFile( this, "com.brirato.niceeyeslivk.provider", new File(imagePath) );
			}
			else
			{
				File fi = new File(imagePath);
				fileUri = Uri.fromFile(fi);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			// Check if share intent is resolvable to avoid crash if no suitable app is installed
			if ( ! Utils.isIntentAvailable(shareIntent, this) )
				Utils.showSnackbar(findViewById(R.id.root), getString(R.string.error_imageshare_nointent));
			else
				startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_imageshare_title)));

			return true;
		}
		else
			return super.onOptionsItemSelected(item);

	}
	
	@Override
	public void onDestroy()
	{
		// Releases the helper's hold on the ImageView before the activity is torn down.
		zoomer.cleanup();
		super.onDestroy();
	}
}
