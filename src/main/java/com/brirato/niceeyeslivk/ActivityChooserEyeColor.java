package com.brirato.niceeyeslivk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import com.brirato.niceeyeslivk.eyecolor.EyeColorPagerAdapter;
import com.brirato.niceeyeslivk.eyecolor.tab.EyeTabListener;
import com.brirato.vyslib.Utils;
import com.brirato.vyslib.slidingtabs.SlidingTabLayout;

/**
 * Implements the activity to choose eye color.
 */
public class ActivityChooserEyeColor extends AdActivityBase implements EyeTabListener {

    private final String tag = "ActivityChooserEyeColor";

    // Used for swiping left and right between the eye color tabs.
    ViewPager viewPager;

    // Adapter for pager of the eye color tabs.
    EyeColorPagerAdapter pagerAdapter;

    // Tabs of the eye color sets.
    SlidingTabLayout tabLayout;

    // Key of the selected tab id in the bundle and the preferences.
    private final String tabKey = "tabid";

    // Selected tab id.
    // The selected tab here is just for display.
    private int selectedTab = 1;
    private final int defaultTab = 1;

    // Chosen eye set.
    // This is the eye color chosen by the user.
    private int eyeSet = -1;

    // eyeId is the chosen eye color.
    private int eyeId = -1;

    /**
     * Returns the index of the current tab of the pager, or 0 without a pager.
     */
    private int getCurrentTab() {
        int chosenTab = 0;
        if (viewPager != null) {
            chosenTab = viewPager.getCurrentItem();
        }
        return chosenTab;
    }

    public ActivityChooserEyeColor() {
        super();
    }

    /**
     * Returns the chosen eye to the caller and closes the activity.
     * @param eyeid the chosen eye from fragments
     * @param eyeset the chosen eye's set
     */
    @Override
    public final void onEyeChosen(int eyeid, int eyeset) {
        this.eyeSet = eyeset;
        this.eyeId = eyeid;
        Intent intent = new Intent();
        // The caller must read the result under these same extra names.
        intent.putExtra("eyeset", this.eyeSet);
        intent.putExtra("eyeid", this.eyeId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_choosereyecolor;
    }

    @Override
    protected final String getLogTag() {
        return tag;
    }

    @Override
    public final void onHelpClicked() {
        Utils.showMessage(getString(R.string.ECTabHelp), 2, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.showHelpMenu = true;
        super.onCreate(savedInstanceState);
        // enable ActionBar app icon to behave as a way to go home.
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes this key. A missing key would give 0, not
            // defaultTab.
            this.selectedTab = savedInstanceState.getInt(this.tabKey);
        } else {
            // Restore the selected tab from the preferences when there is no saved state.
            SharedPreferences pref = getSharedPreferences(NiceEyesLiveApp.getPrefsName(this),
                    MODE_PRIVATE);
            // Falls back to defaultTab when no tab has been stored yet.
            this.selectedTab = pref.getInt(this.tabKey, this.defaultTab);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Implements usual back
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closing here sets no result, so the caller gets RESULT_CANCELED and no eye.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume rebuilds the pager on this tab, also when the activity was not stopped.
        selectedTab = getCurrentTab();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Instantiate a ViewPager and a EyeColorPagerAdapter.
        this.pagerAdapter = new EyeColorPagerAdapter(getSupportFragmentManager(), this);
        // The adapter and pager are rebuilt on every resume; the tab is then restored from
        // selectedTab.
        this.viewPager = (ViewPager) findViewById(R.id.pager);
        this.viewPager.setAdapter(this.pagerAdapter);

        // Set up the tabs
        this.tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        SlidingTabLayout.TabColorizer colorizer = new SlidingTabLayout.TabColorizer() {
            @Override
            public final int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabindicator);
            }
            @Override
            public final int getDividerColor(int position) {
                return getResources().getColor(R.color.tabdivider);
            }
        };
        this.tabLayout.setCustomTabColorizer(colorizer);
        this.tabLayout.setViewPager(this.viewPager);
        // Change the currently selected tab for the viewPager.
        int tabToChoose = this.selectedTab;
        // The tab comes from the bundle or the preferences, so it is checked against the eye set
        // count; an out-of-range value leaves the pager on its initial item.
        if (tabToChoose >= 0 && tabToChoose < EyeDatabase.eyeSets.length) {
            if (this.viewPager != null) {
                this.viewPager.setCurrentItem(tabToChoose);
            }
        }
        // Show the tutorial message if necessary
        SharedPreferences pref = getSharedPreferences(NiceEyesLiveApp.getPrefsName(),
                MODE_PRIVATE);
        // The flag is cleared and committed before the message is shown, so the tutorial appears
        // only on the first resume that finds it unset.
        boolean showHelp = pref.getBoolean("ectabhelp", true);
        if (showHelp) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("ectabhelp", false);
            editor.commit();
            View contentView = findViewById(R.id.root);
            String msgText = getString(R.string.ECTabHelp);
            Utils.showMessageOnView(contentView, msgText);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Takes the tab from the pager rather than the field so that swipes since onResume are
        // kept. Without a pager this gives 0.
        selectedTab = getCurrentTab();
        // Save currently selected tab.
        savedInstanceState.putInt(this.tabKey, this.selectedTab);
    }

    @Override
    public void onStop() {
        // Save the selected tab.
        selectedTab = getCurrentTab();
        SharedPreferences pref = getSharedPreferences(
                NiceEyesLiveApp.getPrefsName(this), MODE_PRIVATE);
        SharedPreferences.Editor prefHelper = pref.edit();
        prefHelper.putInt(this.tabKey, selectedTab);
        prefHelper.apply();
        super.onStop();
    }
}
