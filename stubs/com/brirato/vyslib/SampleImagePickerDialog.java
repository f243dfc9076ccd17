// Stand-in for the maker's library (vyslib): picks one of the sample images.
package com.brirato.vyslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ImageView;

public class SampleImagePickerDialog extends DialogFragment {

    public interface OnSamplePickedListener {
        void onSamplePicked(int index, int requestCode);
    }

    private OnSamplePickedListener listener;

    public static SampleImagePickerDialog newInstance(OnSamplePickedListener listener, String[] assetPaths,
                                                      String title, int requestCode) {
        Bundle args = new Bundle();
        args.putStringArray("paths", assetPaths);
        args.putString("title", title);
        args.putInt("request", requestCode);
        SampleImagePickerDialog f = new SampleImagePickerDialog();
        f.listener = listener;
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle a = getArguments();
        return new AlertDialog.Builder(getActivity()).setTitle(a.getString("title"))
                .setView(ImageChooserDialog.grid(getActivity(), a.getStringArray("paths"), 3, 96, 96,
                        ImageView.ScaleType.CENTER_CROP, v -> {
                            (listener != null ? listener : (OnSamplePickedListener) getActivity())
                                    .onSamplePicked((Integer) v.getTag(), a.getInt("request"));
                            dismissAllowingStateLoss();
                        }))
                .create();
    }
}
