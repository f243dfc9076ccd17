/*
 * Application startup initializes the Mobile Ads SDK when the showAds integer resource is positive
 * and always registers Crashlytics, including native crash reporting, through Fabric. It also
 * builds shared-preferences names.
 */
package com.brirato.niceeyeslivk;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.ads.MobileAds;

import io.fabric.sdk.android.Fabric;

public class NiceEyesLiveApp extends Application {
    static public String getPrefsName() {
        return "neliveprefs";
    }
    /**
     * The base name is suffixed with the app's versionCode, for example version 12 gives
     * "neliveprefs12". If the package lookup throws, 7 is used instead.
     */
    static public String getPrefsName(Context context) {
        int dbversion = 7;
        try {  dbversion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode; } catch (Exception e) {};
        return getPrefsName() + dbversion; // name the shared prefs with the app version code
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Resources resources = getApplicationContext().getResources();
        boolean bUseAds = resources.getInteger(R.integer.showAds) > 0;
        if (bUseAds) {
            MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.google_ads_id_app));
        }
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
    }

}
