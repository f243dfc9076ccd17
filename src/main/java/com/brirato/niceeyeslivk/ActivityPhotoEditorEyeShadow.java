/*
 * Edits eye shadow blend, size and brightness for a photo on top of ActivityPhotoEditorBase. It
 * writes into the shared eyeSettings and calls startEditing to re-render. Three seekbars map 0 to
 * 100 positions onto each value's min to max range and write on release. Color and shape are
 * picked in dialog fragments that call back through ShadowColorDialog.Listener and
 * ImageChooserDialog.Listener. The shape chooser opens on its own at creation when no shape is set
 * yet, and onPause dismisses both dialogs.
 */
package com.brirato.niceeyeslivk;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brirato.vyslib.AssetUtils;
import com.brirato.vyslib.ImageChooserDialog;

public class ActivityPhotoEditorEyeShadow
        extends
        ActivityPhotoEditorBase
        implements
        ShadowColorDialog.Listener
        , ImageChooserDialog.Listener
{
    /**
     * Kept so the callbacks and onPause can dismiss the dialog; the references stay set after
     * dismissal.
     */
    private DialogFragment colorDialog = null;
    private DialogFragment shapeDialog = null;
    private final int progressMax = 100;

    /**
     * Each slider maps position 0 to its min and 100 to its max; the int fields hold the latest
     * position during a drag.
     */
    float blendMin = 0.25f;
    float blendMax = 0.95f;
    int blendProgress = 0;
    float sizeMin = 0.5f;
    float sizeMax = 1.5f;
    int sizeProgress = 0;
    float brightMin = 0.25f;
    float brightMax = 2.0f;
    int brightProgress = 0;

    private final String tag = "ActivityEditorEyeShadow";

    /**
     * Passed to the shape chooser and checked in its callbacks so that only this chooser's events
     * are acted on.
     */
    private final int shapeRequestCode = 2000;
    /**
     * Asset folder whose .jpg files are offered as shapes.
     */
    private final String shapePrefix = "shadowshapes";

    @Override
    protected final int getLayoutId()
    {
        return R.layout.activity_editoreyeshadow;
    }

    @Override
    protected final String getLogTag() { return tag; }

    /**
     * True shows the slider panel and hides the floating button, false the reverse; a view missing
     * from the layout is skipped.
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
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set up the interface --------------------------------------------------------------------
        SeekBar sb = (SeekBar)findViewById(R.id.seekbar_blend);
        sb.setMax(progressMax);
        // shadowBlend 0.6 gives (0.6 - 0.25) / 0.7 * 100 = 50, and position 50 maps back to 0.5 *
        // 0.7 + 0.25 = 0.6 on release.
        blendProgress = (int)((eyeSettings.shadowBlend - blendMin) / (blendMax - blendMin) * (progressMax * 1.0f));
        sb.setProgress(blendProgress);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b)
            {
                blendProgress = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                float newValue = ((float)blendProgress / (float)progressMax) * (blendMax - blendMin) + blendMin;
                if (eyeSettings.shadowBlend != newValue) {
                    eyeSettings.shadowBlend = newValue;
                    startEditing();
                }
            }
        });
        sb = (SeekBar)findViewById(R.id.seekbar_size);
        sb.setMax(progressMax);
        // shadowSize 1.0 puts the bar at 50, the middle of the 0.5 to 1.5 range.
        sizeProgress = (int)((eyeSettings.shadowSize - sizeMin) / (sizeMax - sizeMin) * (progressMax * 1.0f));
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
                float newValue = ((float)sizeProgress / (float)progressMax) * (sizeMax - sizeMin) + sizeMin;
                if (eyeSettings.shadowSize != newValue) {
                    eyeSettings.shadowSize = newValue;
                    startEditing();
                }
            }
        });
        sb = (SeekBar)findViewById(R.id.seekbar_bright);
        sb.setMax(progressMax);
        // shadowBright 1.0 gives 0.75 / 1.75 * 100 = 42.86, truncated to 42; releasing at 42
        // yields 0.42 * 1.75 + 0.25 = 0.985.
        brightProgress = (int)((eyeSettings.shadowBright - brightMin) / (brightMax - brightMin) * (progressMax * 1.0f));
        sb.setProgress(brightProgress);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b)
            {
                brightProgress = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                float newValue = ((float)brightProgress / (float)progressMax) * (brightMax - brightMin) + brightMin;
                if (eyeSettings.shadowBright != newValue) {
                    eyeSettings.shadowBright = newValue;
                    startEditing();
                }
            }
        });
        setControlsVisible(false);
        // Check for no shape yet selected:
        if (eyeSettings.shadowShape == 0) {
            created = false;
            // The chosen shape comes back through onShapeSelected with the shape request code.
            showShapeDialog();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // dismissAllowingStateLoss avoids the exception a plain dismiss can throw once instance
        // state has been saved.
        if (colorDialog != null) { colorDialog.dismissAllowingStateLoss(); }
        if (shapeDialog != null) { shapeDialog.dismissAllowingStateLoss(); }
    }

    public void ButtonSlidersOnClick(View v)
    {
        // Bring up seek bars to control size, bright and blend:
        LinearLayout ll = (LinearLayout)findViewById(R.id.layout_seekbars);
        if (ll != null) {
            // Toggles by the panel's current visibility.
            if (ll.getVisibility() == View.VISIBLE) {
                setControlsVisible(false);
            } else {
                setControlsVisible(true);
            }
        }
    }

    @Override
    public final void onShadowColorChosen()
    {
        // Make sure the color dialog is hidden:
        if (colorDialog != null) { colorDialog.dismissAllowingStateLoss(); }
        // The dialog was handed eyeSettings in ButtonColorOnClick; this callback reads no color
        // itself and only re-renders from the settings.
        startEditing();
    }

    public void ButtonColorOnClick(View v)
    {
        // Hides the slider panel before adding the dialog fragment. commitAllowingStateLoss lets
        // the add go through even after state has been saved.
        setControlsVisible(false);
        colorDialog = ShadowColorDialog.newInstance(this, eyeSettings);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(colorDialog, "fragment_shadowcolor");
        ft.commitAllowingStateLoss();
    }

    @Override
    public final void onPickerClosed(int requestCode)
    {
        if (requestCode == this.shapeRequestCode ) {
            // Re-renders on close only when noProcessedImage returns true.
            if (noProcessedImage()) {
                startEditing();
            }
        }
    }

    private void showShapeDialog()
    {
        // Show the eye shadow shape selection dialog:
        final String[] shapeFiles = AssetUtils.listAssets(shapePrefix, ".jpg", this);
        // An empty or missing asset list is only logged; the chooser is still created with it.
        if ((shapeFiles == null) || (shapeFiles.length <= 0)) { analytics.logError(logTag, "DialogShapeNoShapeIms", 0); }
        // The shape request code makes the chooser report back to onShapeSelected and
        // onPickerClosed with 2000.
        shapeDialog = ImageChooserDialog.newInstance(this, shapeFiles, getString(R.string.dialog_title_shadowshape), shapeRequestCode, 1, 180, 60, ImageView.ScaleType.FIT_CENTER);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(shapeDialog, "fragment_shadowshape");
        ft.commitAllowingStateLoss();
    }

    public void ButtonShapeOnClick(View v)
    {
        // Make sure all overlays are closed:
        setControlsVisible(false);
        // Bring up the eye shadow shape selection screen:
        showShapeDialog();
    }

    @Override
    public final void onShapeSelected(int index, int requestCode)
    {
        if (requestCode == this.shapeRequestCode) {
            // Because || short-circuits, noProcessedImage is called only when the index is
            // unchanged. A new index always re-renders.
            if ((eyeSettings.shadowShape != index) || noProcessedImage()) {
                // Stores the chooser index as shadowShape; the check in onCreate treats 0 as no
                // shape chosen.
                eyeSettings.shadowShape = index;
                analytics.logEvent(logTag, "ShadowShape", String.valueOf(index));
                startEditing();
            }
        }
        // Dismisses the chooser for any request code, after a re-render, if any, has been started.
        if (shapeDialog != null) { shapeDialog.dismissAllowingStateLoss(); }
    }
}
