/*
 * Supplies one EyeTabFragment per entry of EyeDatabase.eyeSets, so a page's position is also its
 * set index for both content and title. The Context is kept only to turn the title string ids into
 * text.
 */
package com.brirato.niceeyeslivk.eyecolor;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brirato.niceeyeslivk.EyeDatabase;

/**
 * A page per eye set, titled with the set's name.
 */
public class EyeColorPagerAdapter extends FragmentPagerAdapter {
    private final Context context;

    public EyeColorPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // The position is passed on as the set index.
        return EyeTabFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return EyeDatabase.eyeSets.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(EyeDatabase.eyeSets[position]);
    }
}
