// Stand-in for the maker's library (vyslib): tips, each an image with its message.
package com.brirato.vyslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class TipsDialogFragment extends DialogFragment {

    /** textAlign per message: 0 start, 1 centre, 2 end. */
    public static TipsDialogFragment newInstance(int[] drawableIds, String[] messages, int[] textAlign) {
        Bundle args = new Bundle();
        args.putIntArray("images", drawableIds);
        args.putStringArray("messages", messages);
        args.putIntArray("align", textAlign);
        TipsDialogFragment f = new TipsDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context c = getActivity();
        int[] images = getArguments().getIntArray("images");
        String[] messages = getArguments().getStringArray("messages");
        int[] align = getArguments().getIntArray("align");
        int pad = (int) Utils.dpToPx(16, c.getResources());
        LinearLayout list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < images.length; i++) {
            ImageView image = new ImageView(c);
            image.setImageResource(images[i]);
            image.setAdjustViewBounds(true);
            list.addView(image);
            TextView text = new TextView(c);
            text.setText(messages[i]);
            int a = align[i];
            text.setGravity(a == 1 ? Gravity.CENTER_HORIZONTAL : a == 2 ? Gravity.END : Gravity.START);
            text.setPadding(0, pad / 2, 0, pad);
            list.addView(text);
        }
        ScrollView scroll = new ScrollView(c);
        scroll.addView(list);
        return new AlertDialog.Builder(c).setView(scroll).setPositiveButton("Close", null).create();
    }
}
