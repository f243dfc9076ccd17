// Stand-in for the maker's library (vyslib): a grid of asset images to choose from.
package com.brirato.vyslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

public class ImageChooserDialog extends DialogFragment {

    public interface Listener {
        void onShapeSelected(int index, int requestCode);
        void onPickerClosed(int requestCode);
    }

    private Listener listener;

    public static ImageChooserDialog newInstance(Listener listener, String[] assetPaths, String title, int requestCode,
                                                 int columns, int widthDp, int heightDp, ImageView.ScaleType scaleType) {
        Bundle args = new Bundle();
        args.putStringArray("paths", assetPaths);
        args.putString("title", title);
        args.putInt("request", requestCode);
        args.putInt("columns", columns);
        args.putInt("width", widthDp);
        args.putInt("height", heightDp);
        args.putString("scale", scaleType.name());
        ImageChooserDialog f = new ImageChooserDialog();
        f.listener = listener;
        f.setArguments(args);
        return f;
    }

    private Listener listener() {
        return listener != null ? listener : (Listener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle a = getArguments();
        View grid = grid(getActivity(), a.getStringArray("paths"), a.getInt("columns"), a.getInt("width"),
                a.getInt("height"), ImageView.ScaleType.valueOf(a.getString("scale")),
                v -> listener().onShapeSelected((Integer) v.getTag(), a.getInt("request")));
        return new AlertDialog.Builder(getActivity()).setTitle(a.getString("title")).setView(grid).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener().onPickerClosed(getArguments().getInt("request"));
    }

    /** The asset images as thumbnails in a scrolling grid; each view's tag is its index. */
    static View grid(Context c, String[] paths, int columns, int widthDp, int heightDp, ImageView.ScaleType scale,
                     View.OnClickListener onClick) {
        int w = (int) Utils.dpToPx(widthDp, c.getResources());
        int h = (int) Utils.dpToPx(heightDp, c.getResources());
        int pad = (int) Utils.dpToPx(4, c.getResources());
        GridLayout g = new GridLayout(c);
        g.setColumnCount(columns);
        for (int i = 0; paths != null && i < paths.length; i++) {
            ImageView v = new ImageView(c);
            v.setImageBitmap(ImageLoader.loadBitmap(paths[i], c, w * h, Math.max(w, h), false, Bitmap.Config.RGB_565).bitmap);
            v.setScaleType(scale);
            v.setPadding(pad, pad, pad, pad);
            v.setTag(i);
            v.setOnClickListener(onClick);
            g.addView(v, new GridLayout.LayoutParams(new FrameLayout.LayoutParams(w + 2 * pad, h + 2 * pad)));
        }
        ScrollView s = new ScrollView(c);
        s.addView(g, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        return s;
    }
}
