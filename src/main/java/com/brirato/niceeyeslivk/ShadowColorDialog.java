/*
 * Shows a dialog with one equal-width swatch per entry of shadowColors in a single row. A tap
 * writes that colour into the EyeSettings passed in and calls the listener; the tap does not close
 * the dialog, only Cancel does. Both fields are set only by newInstance and both are used by every
 * tap, so the dialog has to be made through it.
 */
package com.brirato.niceeyeslivk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.brirato.vyslib.Utils;

/**
 * A row of eye shadow colour swatches. A tap sets eyeSettings.shadowColor and tells the listener.
 */
public class ShadowColorDialog extends DialogFragment {
    public interface Listener {
        void onShadowColorChosen();
    }

    private static final int[] shadowColors = {
            0xff6a3d9a, 0xff2b4f9e, 0xff2e7d4f, 0xff7a4a2a, 0xff3c3c46, 0xffa3245c, 0xffc08a2e, 0xff101010};
    private Listener listener;
    private EyeSettings eyeSettings;

    public static ShadowColorDialog newInstance(Listener listener, EyeSettings eyeSettings) {
        ShadowColorDialog dialog = new ShadowColorDialog();
        dialog.listener = listener;
        dialog.eyeSettings = eyeSettings;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout row = new LinearLayout(getActivity());
        int size = (int) Utils.dpToPx(40.0f, getResources());
        // One eighth of the swatch height: with size 120 px, margin is 15, the row padding 30 and
        // each swatch has 15 on every side.
        int margin = size / 8;
        row.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        // color is final so each click listener captures its own swatch's value.
        for (final int color : shadowColors) {
            View swatch = new View(getActivity());
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eyeSettings.shadowColor = color;
                    listener.onShadowColorChosen();
                }
            });
            // Zero width with weight 1 splits the row width evenly across the swatches; the height
            // stays fixed at size.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, size, 1f);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.shadowcolor_title)
                .setView(row)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
    }
}
