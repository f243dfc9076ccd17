// Stand-in for the maker's library (vyslib): asks the user to rate the app in the store.
package com.brirato.vyslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class LoveAppDialog extends DialogFragment {

    public static LoveAppDialog newInstance(Activity activity) {
        return new LoveAppDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Enjoying this app?")
                .setMessage("Please rate it in the store.")
                .setPositiveButton("Rate", (d, which) -> {
                    try {
                        Activity a = getActivity();
                        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + a.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // no store app: nothing to open
                    }
                })
                .setNegativeButton("Later", null)
                .create();
    }
}
