/*
 * Shows one eye set's thumbnails in a grid and reports taps to the host activity. The set index
 * travels in the arguments bundle under "eyeset", and onCreateView reads it back from there. Every
 * thumbnail is decoded in onCreateView before the grid is built, and list position equals the
 * entry id. The host activity must implement EyeTabListener, or the cast in the click handler
 * throws.
 */
package com.brirato.niceeyeslivk.eyecolor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brirato.niceeyeslivk.EyeDatabase;
import com.brirato.niceeyeslivk.R;
import com.brirato.niceeyeslivk.eyecolor.tab.EyeTabListener;

import java.util.ArrayList;
import java.util.List;

/**
 * One eye set's thumbnails; a tap tells the activity (an EyeTabListener) which eye was chosen.
 */
public class EyeTabFragment extends Fragment {
    static EyeTabFragment newInstance(int eyeSet) {
        EyeTabFragment fragment = new EyeTabFragment();
        Bundle args = new Bundle();
        args.putInt("eyeset", eyeSet);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int eyeSet = getArguments().getInt("eyeset");
        List<Bitmap> thumbs = new ArrayList<>();
        for (int id = 0; id < EyeDatabase.colors.get(eyeSet).size(); id++) {
            // A pixel budget of 96 * 96 = 9216 is handed to loadBitmap; the list is filled in id
            // order so thumbs.get(id) matches entry id.
            thumbs.add(EyeDatabase.loadEyeBitmap(getActivity(), eyeSet, id, 96, 96, 0, Bitmap.Config.ARGB_8888).bitmap);
        }
        GridView grid = (GridView) inflater.inflate(R.layout.fragment_eyetab, container, false);
        // The resource id 0 is never inflated, because getView is overridden; item_eyetab's root
        // must be an ImageView for the cast below.
        grid.setAdapter(new ArrayAdapter<Bitmap>(getActivity(), 0, thumbs) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled view is reused and only its bitmap is replaced.
                if (view == null) {
                    view = inflater.inflate(R.layout.item_eyetab, parent, false);
                }
                ImageView image = (ImageView) view;
                image.setImageBitmap(getItem(position));
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((EyeTabListener) getActivity()).onEyeChosen(position, eyeSet);
            }
        });
        return grid;
    }
}
