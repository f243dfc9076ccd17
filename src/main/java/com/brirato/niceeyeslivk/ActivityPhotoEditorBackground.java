/*
 * Lets the user set eyeSettings brightness and contrast with two 0 to 100 seek bars and pick a
 * background from a three-row dialog, calling startEditing after accepted changes. Slider
 * positions map linearly to and from the float ranges held in the fields below. A slider value is
 * written only when a drag ends, and only if it differs from the stored one. The slider panel and
 * the floating button are shown one at a time. The dialog writes the index as rows are clicked and
 * restores it on Cancel, back or an outside tap, while the shared changed flag decides whether OK
 * calls startEditing.
 */
package com.brirato.niceeyeslivk;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ActivityPhotoEditorBackground extends ActivityPhotoEditorBase {
    private final String tag = "ActivityEditorBackground";
    /**
     * Progress 0 to 100 maps linearly onto min to max, so each brightness step is 0.005 and each
     * contrast step is 0.015.
     */
    float brightnessMin   = -0.25f;
    float brightnessMax   =  0.25f;
    int   brightnessProgress = 0;
    float contrastMin     =  0.25f;
    float contrastMax     =  1.75f;
    int   contrastProgress = 0;
    private final int maxProgress = 100;

    @Override protected final String getLogTag() {
        return tag;
    }
    @Override protected final int getLayoutId() {
        return R.layout.activity_editorbackground;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SeekBar sb;
        sb = (SeekBar) findViewById(R.id.seekbar_brightness);
        sb.setMax(maxProgress);
        // Brightness 0 gives (0 + 0.25) / 0.5 * 100 = 50, mid-bar. The field is set here because
        // the listener is not attached yet when setProgress runs below.
        brightnessProgress = (int)((eyeSettings.brightness - brightnessMin)/(brightnessMax - brightnessMin) * maxProgress);
        sb.setProgress(brightnessProgress);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }
            // This also fires for setProgress calls from code, as in the reset handler, which
            // keeps the field in step with the bar.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brightnessProgress = progress;
            }
            // Applying the value only when the finger lifts avoids calling startEditing for every
            // step of a drag. Progress 50 gives 50 / 100 * 0.5 - 0.25 = 0.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                float newValue = (float) brightnessProgress/maxProgress*(brightnessMax - brightnessMin) + brightnessMin;
                if(eyeSettings.brightness != newValue) {
                    eyeSettings.brightness = newValue;
                    startEditing();
                }
            }
        });
        sb = (SeekBar) findViewById(R.id.seekbar_contrast);
        sb.setMax(maxProgress);
        // Contrast 1 gives (1 - 0.25) / 1.5 * 100 = 50, so the neutral value also sits mid-bar.
        contrastProgress = (int)((eyeSettings.contrast - contrastMin)/(contrastMax - contrastMin) * maxProgress);
        sb.setProgress(contrastProgress);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                contrastProgress = progress;
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                float newValue = (float) contrastProgress/maxProgress*(contrastMax - contrastMin) + contrastMin;
                if(eyeSettings.contrast != newValue) {
                    eyeSettings.contrast = newValue;
                    startEditing();
                }
            }
        });
        // The panel starts hidden, leaving only the floating button visible.
        setSlidersVisible(false);
    }
    private void setSlidersVisible(boolean sliderVisible) {
        // The two visibilities are always opposite, so either the panel or the button shows, never
        // both. The null checks let this run when a layout lacks either view.
        int layoutVisibility = sliderVisible? View.VISIBLE : View.GONE;
        int buttonVisibility = sliderVisible? View.GONE : View.VISIBLE;
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_seekbars);
        if(layout != null) {
            layout.setVisibility(layoutVisibility);
        }
        FloatingActionButton floatingButton = (FloatingActionButton) findViewById(R.id.buttonFloating);
        if(floatingButton != null) {
            floatingButton.setVisibility(buttonVisibility);
        }
    }

    public void ButtonSlidersOnClick(View v) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_seekbars);
        if(layout != null) {
            // Any visibility other than VISIBLE, including GONE, counts as hidden and opens the
            // panel.
            if (layout.getVisibility() == View.VISIBLE) {
                setSlidersVisible(false);
            } else {
                setSlidersVisible(true);
            }
        }
    }

    /**
     * Writes the neutral values, then moves both bars to their positions, 50 each. setProgress
     * does not fire onStopTrackingTouch, so startEditing is called here unconditionally.
     */
    public void ButtonResetSlidersOnClick(View v) {
        eyeSettings.brightness = 0f;
        eyeSettings.contrast = 1f;
        SeekBar sb;
        sb = (SeekBar) findViewById(R.id.seekbar_brightness);
        sb.setProgress((int) ((eyeSettings.brightness - brightnessMin) / (brightnessMax - brightnessMin) * maxProgress));
        sb = (SeekBar) findViewById(R.id.seekbar_contrast);
        sb.setProgress((int) ((eyeSettings.contrast - contrastMin) / (contrastMax - contrastMin) * maxProgress));
        startEditing();
    }

    private void handleColorFilterDialogSelection(int initialIndex, int which) {
        switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
                eyeSettings.backgroundIndex = initialIndex;
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // Rows have already written backgroundIndex, so OK only needs to call startEditing
                // when the pick differs from the start.
                if(changed) {
                    startEditing();
                }
                break;
            default:
                // List rows report their index (0 and up), while the dialog buttons use negative
                // constants, so any value reaching here is a row. Picking the original row again
                // restores its index and clears changed, so OK then does not re-render.
                eyeSettings.backgroundIndex = which;
                if(initialIndex != which) {
                    changed = true;
                } else {
                    changed = false;
                }
                break;
        }
    }
    // whether a different background was picked since the dialog was opened
    boolean changed = false;
    public void ButtonBackgroundOnClick(View v) {
        // Cleared on each opening so a pick from an earlier dialog does not count.
        changed = false;
        // Captured by the listeners below, which use it to restore the index on Cancel.
        int currentChoice = eyeSettings.backgroundIndex;
        String[] colors = {getResources().getString(R.string.bg_color), getResources().getString(R.string.bg_grey), getResources().getString(R.string.bg_sepia)};
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                handleColorFilterDialogSelection(currentChoice, which);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_selectbg_title);
        // The current background starts checked. A row click fires the listener without closing
        // the dialog.
        builder.setSingleChoiceItems(colors, eyeSettings.backgroundIndex, listener);
        builder.setPositiveButton(R.string.dialog_btn_ok, listener);
        builder.setNegativeButton(R.string.dialog_btn_cancel, listener);
        builder.setCancelable(true);
        // Back or a tap outside the dialog undoes the row clicks as Cancel does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                handleColorFilterDialogSelection(currentChoice, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        final AlertDialog dialog = builder.create();
        // Clearing the dim flag keeps the activity behind the dialog at full brightness while rows
        // are tried.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }

}
