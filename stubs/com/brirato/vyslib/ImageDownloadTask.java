// Stand-in for the maker's library (vyslib): copies an image uri into a file in the background.
package com.brirato.vyslib;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

public class ImageDownloadTask extends AsyncTask<Void, Void, Integer> {

    public interface OnDownloadListener {
        void onImageDownloaded(int result, Uri srcUri, String imPath);
    }

    private final Context context;
    private final Uri uri;
    private final String path;
    private final OnDownloadListener listener;

    public ImageDownloadTask(Context context, Uri uri, String path, OnDownloadListener listener) {
        this.context = context.getApplicationContext();
        this.uri = uri;
        this.path = path;
        this.listener = listener;
    }

    /** 0 = copied, 1 = uri not readable, 2 = write failed. */
    @Override
    protected Integer doInBackground(Void... params) {
        try {
            return FileUtils.copy(context.getContentResolver().openInputStream(uri), path);
        } catch (Exception e) {
            return 1;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        listener.onImageDownloaded(result, uri, path);
    }
}
