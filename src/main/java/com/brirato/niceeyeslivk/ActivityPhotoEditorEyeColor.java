/*
 * Edits iris color, blend and size for a photo on top of ActivityPhotoEditorBase, using its shared
 * eyeSettings object as the single place the controls write to. Slider and reset changes then call
 * startEditing to re-render. Two seekbars map their 0 to 100 positions onto irisBlend and
 * irisSize, and write only when a drag ends. A mode dialog sets which eye colorMode targets. The
 * color button launches ActivityChooserEyeColor with request code 301, and onActivityResult copies
 * the picked iris into leftColor and/or rightColor by mode and flags each changed eye for copying.
 */
package com.brirato.niceeyeslivk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ActivityPhotoEditorEyeColor
    extends
        ActivityPhotoEditorBase
{
    private final String tag = "ActivityEditorEyeColor";
    /**
     * Lower end of the iris size slider; with sizeRange of 1.0 the bar spans sizes 0.7 to 1.7.
     */
    private final float sizeMin = 0.7f;
    private final float maxScale = 1.7f;
    /**
     * Latest size bar position, tracked during a drag and turned into irisSize only on release.
     */
    int sizeProgress = 0;
    /**
     * Lower end of the blend slider, so blend runs from 0.15 at position 0 to 1.0 at position 100.
     */
    private final float blendMin = 0.15f;
    private final float sizeRange = 1.0f;
    int blendProgress = 0;
    /**
     * Number of slider steps; both bars use it as their max and as the divisor in the position and
     * value conversions.
     */
    private final int progressMax = 100;

    @Override
    protected final int getLayoutId()
    {
        return R.layout.activity_editoreyecolor;
    }

    @Override
    protected final String getLogTag() { return tag; }

    /**
     * True shows the slider panel and hides the floating button, false does the reverse, so after
     * the call the two are in opposite states. Each view is null-checked, so a layout without one
     * of them just skips it.
     */
    private void setControlsVisible(boolean isVisible)
    {
        // Hide/show seekbars:
        int layoutVis = View.GONE;
        int butVis = View.VISIBLE;
        if (isVisible) {
            layoutVis = View.VISIBLE;
            butVis = View.GONE;
        }
        LinearLayout ll = (LinearLayout)findViewById(R.id.layout_seekbars);
        if (ll != null) { ll.setVisibility(layoutVis); }
        // Show/hide float button:
        FloatingActionButton floatingButton = (FloatingActionButton)findViewById(R.id.buttonFloating);
        if (floatingButton != null) { floatingButton.setVisibility(butVis); }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 301 is the request code ButtonColorOnClick starts the chooser with; only results for it
        // are handled here.
        if (requestCode == 301) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Missing extras fall back to set 1 and id 8.
                    int eyeSet = data.getIntExtra("eyeset", 1);
                    int eyeId = data.getIntExtra("eyeid", 8);
                    // colorMode 0 updates both eyes, 1 only leftColor and 2 only rightColor. An
                    // eye is changed and flagged only if its set or id differs, so picking the
                    // current iris again leaves the flags untouched.
                    if (eyeSettings.colorMode == 0 || eyeSettings.colorMode == 1) {
                        if ((eyeSettings.leftColor[0] != eyeSet) || (eyeSettings.leftColor[1] != eyeId)) {
                            eyeSettings.leftColor[0] = eyeSet;
                            eyeSettings.leftColor[1] = eyeId;
                            copyLeftEye = true;
                        }
                    }
                    if (eyeSettings.colorMode == 0 || eyeSettings.colorMode == 2) {
                        if ((eyeSettings.rightColor[0] != eyeSet) || (eyeSettings.rightColor[1] != eyeId)) {
                            eyeSettings.rightColor[0] = eyeSet;
                            eyeSettings.rightColor[1] = eyeId;
                            copyRightEye = true;
                        }
                    }
                    // Logs the pick only when a copy flag is true; this method does not call
                    // startEditing itself.
                    if (copyLeftEye || copyRightEye) {
                        analytics.logEvent(logTag, "EyeChosen", "S:" + eyeSet + " ID:" + eyeId);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set up the interface --------------------------------------------------------------------
        SeekBar sb = (SeekBar)findViewById(R.id.seekbar_blend);
        sb.setMax(progressMax);
        // Maps irisBlend onto 0..100: with irisBlend 0.5, (0.5 - 0.15) / 0.85 * 100 = 41.18,
        // truncated to 41 by the int cast.
        blendProgress = (int)((eyeSettings.irisBlend - blendMin) / (1.0f - blendMin) * (progressMax * 1.0f));
        sb.setProgress(blendProgress);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b)
            {
                // Only records the position; nothing else changes until the touch is released.
                blendProgress = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Inverse of the mapping above: position 41 gives 0.41 * 0.85 + 0.15 = 0.4985. The
                // float comparison re-renders only when the result differs from the stored
                // irisBlend.
                float newValue = ((float)blendProgress / (float)progressMax) * (1.0f - blendMin) + blendMin;
                if (eyeSettings.irisBlend != newValue) {
                    eyeSettings.irisBlend = newValue;
                    startEditing();
                }
            }
        });
        sb = (SeekBar)findViewById(R.id.seekbar_size);
        sb.setMax(progressMax);
        // With irisSize 1.0 the bar starts at (1.0 - 0.7) / 1.0 * 100 = 30.
        sizeProgress = (int)((eyeSettings.irisSize - sizeMin) / sizeRange * (progressMax * 1.0f));
        sb.setProgress(sizeProgress);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b)
            {
                sizeProgress = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Position 30 maps back to 0.30 * 1.0 + 0.7 = 1.0, and position 100 to 1.7.
                float newValue = ((float)sizeProgress / (float)progressMax) * sizeRange + sizeMin;
                if (eyeSettings.irisSize != newValue) {
                    eyeSettings.irisSize = newValue;
                    startEditing();
                }
            }
        });
        // Starts with the sliders hidden and the floating button showing.
        setControlsVisible(false);
    }

    /**
     * Toggles the slider panel by its current visibility; nothing happens if the layout has no
     * such panel.
     */
    public void ButtonSlidersOnClick(View v)
    {
        // Bring up seek bars to control size and blend:
        LinearLayout ll = (LinearLayout)findViewById(R.id.layout_seekbars);
        if (ll != null) {
            if (ll.getVisibility() == View.VISIBLE) {
                setControlsVisible(false);
            } else {
                setControlsVisible(true);
            }
        }
    }

    public void ButtonResetSlidersOnClick(View v)
    {
        // Reset the blend and size sliders (and adjustments):
        eyeSettings.irisBlend = 0.5f;
        eyeSettings.irisSize = 1.0f;
        SeekBar sb = (SeekBar)findViewById(R.id.seekbar_blend);
        sb.setProgress((int)((eyeSettings.irisBlend - blendMin) / (1.0f - blendMin) * (progressMax * 1.0f)));
        sb = (SeekBar)findViewById(R.id.seekbar_size);
        sb.setProgress((int)((eyeSettings.irisSize - sizeMin) / sizeRange * (progressMax * 1.0f)));
        // setProgress fires onProgressChanged, which keeps blendProgress and sizeProgress in step,
        // but not onStopTrackingTouch, so the re-render has to be started here.
        startEditing();
    }

    public void ButtonModeOnClick(View v)
    {
        // Bring up dialog to safely switch between eyes:
        final int prevMode = eyeSettings.colorMode;
        final int accentColor = ContextCompat.getColor(this, R.color.accent);
        // The array index becomes the colorMode value: 0 is the both-eyes label, 1 the right-eye
        // label and 2 the left-eye label.
        final String[] modeNames = {getResources().getString(R.string.mode_botheyes),
                                    getResources().getString(R.string.mode_righteye),
                                    getResources().getString(R.string.mode_lefteye)};
        final DialogInterface.OnClickListener modeListener = new DialogInterface.OnClickListener() {
            boolean modeChanged = false;
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One listener serves the list and both buttons. BUTTON_POSITIVE and
                // BUTTON_NEGATIVE are negative constants, so list taps with which 0 to 2 fall
                // through to the default branch.
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show the help for the selected mode the first time only:
                        SharedPreferences cp = ActivityPhotoEditorEyeColor.this.getSharedPreferences(NiceEyesLiveApp.getPrefsName(), Context.MODE_PRIVATE);
                        // The flag defaults to true and is cleared with a synchronous commit
                        // before the snackbar, so the help appears once, for whichever mode is
                        // confirmed first.
                        if (cp.getBoolean("ecmodehelp", true)) {
                            SharedPreferences.Editor e = cp.edit();
                            e.putBoolean("ecmodehelp", false);
                            e.commit();
                            String helpText = "";
                            // Help text follows the confirmed colorMode; a mode outside 0 to 2
                            // leaves it empty.
                            switch (eyeSettings.colorMode) {
                                case 0: { helpText = getResources().getString(R.string.mode_botheyes_help); break; }
                                case 1: { helpText = getResources().getString(R.string.mode_righteye_help); break; }
                                case 2: { helpText = getResources().getString(R.string.mode_lefteye_help); break; }
                            }
                            Snackbar sb = Snackbar.make(ActivityPhotoEditorEyeColor.this.findViewById(R.id.snackbarPosition), helpText, Snackbar.LENGTH_SHORT);
                            View sbv = sb.getView();
                            // Styles the snackbar with the accent color and white text through the
                            // library's snackbar_text view.
                            sbv.setBackgroundColor(accentColor);
                            TextView textView = (TextView)sbv.findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.WHITE);
                            sb.show();
                            break;
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        eyeSettings.colorMode = prevMode;
                        break;
                    default:
                        // Choosing the already active mode leaves colorMode as it is; nothing in
                        // this dialog starts a re-render.
                        if (prevMode != which) {
                            eyeSettings.colorMode = which;
                            modeChanged = true;
                        } else {
                            modeChanged = false;
                        }
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_selectcolormode_title);
        builder.setSingleChoiceItems(modeNames, eyeSettings.colorMode, modeListener);
        builder.setPositiveButton(R.string.dialog_btn_ok, modeListener);
        builder.setNegativeButton(R.string.dialog_btn_cancel, modeListener);
        // Dismissing with back does not call modeListener, so neither button case runs on that
        // path.
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // Don't dim the photo behind the dialog.
        dialog.show();
    }

    public void ButtonColorOnClick(View v)
    {
        // Show activity to choose new iris:
        Intent i = new Intent(this, ActivityChooserEyeColor.class);
        // The 301 request code ties the chooser's result to onActivityResult.
        startActivityForResult(i, 301);
    }
}
