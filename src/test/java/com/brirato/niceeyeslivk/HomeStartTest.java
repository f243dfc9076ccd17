/*
 * Checks the real start path: the application object is NiceEyesLiveApp and the manifest's
 * launcher intent resolves to ActivityHome. After setup, the toolbar shows the app name and the
 * card list's first two children carry the photo-mode and live-mode titles. texts flattens a
 * card's subtree so the title check holds however deeply the card nests its TextViews.
 */
package com.brirato.niceeyeslivk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
    /** The manifest's LAUNCHER activity starts under the app class and shows its two feature cards. */
    @Test
    public void launcherShowsToolbarAndFeatureCards() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NiceEyesLiveApp);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // Compared by name, since resolveActivity yields only the manifest entry, not a class.
        assertEquals(ActivityHome.class.getName(), info.activityInfo.name);
        Activity home = Robolectric.buildActivity(ActivityHome.class, launch).setup().get();

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertEquals(home.getString(R.string.app_name), toolbar.getTitle().toString());
        RecyclerView cards = home.findViewById(R.id.cardList);
        // RecyclerView creates its child views only in a layout pass; without it getChildCount is
        // 0 and the card checks below cannot run.
        cards.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 480, 1600);
        assertTrue(cards.getChildCount() >= 2);
        // Child 0 must be the photo card and child 1 the live card, so the adapter's order is part
        // of what this checks.
        assertTrue(texts(cards.getChildAt(0)).contains(home.getString(R.string.card_title_photomode)));
        assertTrue(texts(cards.getChildAt(1)).contains(home.getString(R.string.card_title_livemode)));
    }

    static String texts(View v) {
        // Each text is followed by a newline, so contains matches a full title without joining it
        // to its neighbours; views that are neither TextView nor ViewGroup add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                s.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return s.toString();
    }
}
