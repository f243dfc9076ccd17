package com.brirato.niceeyeslivk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Start of the photo editors: opens the eye colour, eye shadow or background editor on the same
 * photo and eye points (the extras iin_imfile, iin_eyepts and iin_sample are passed on).
 */
public class ActivityPhotoEditor extends AdActivityBase {
    @Override
    protected final int getLayoutId() {
        return R.layout.activity_photo_editor;
    }

    @Override
    protected final String getLogTag() {
        return "ActivityPhotoEditor";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void startEditor(Class<?> editor) {
        Intent intent = new Intent(this, editor);
        intent.putExtras(getIntent().getExtras());
        startActivity(intent);
    }

    public void ButtonEyeColorOnClick(View v) {
        startEditor(ActivityPhotoEditorEyeColor.class);
    }

    public void ButtonEyeShadowOnClick(View v) {
        startEditor(ActivityPhotoEditorEyeShadow.class);
    }

    public void ButtonBackgroundOnClick(View v) {
        startEditor(ActivityPhotoEditorBackground.class);
    }
}
