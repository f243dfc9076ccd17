/*
 * Abstract base activity that sets up analytics, inflates the subclass layout with its toolbar,
 * shows an optional help/home menu, opens a store download dialog, and loads one native ad into a
 * layout the caller supplies. Subclasses supply the log tag and layout id, which onCreate reads.
 * loadNativeAd hands off to requestAd, which stores its arguments in fields. onResume can then
 * repeat the same request when the last load failed or the loaded ad has passed its expiry time.
 * destroyNativeAd releases the held ad before each reload and again in onDestroy, and onStop
 * dismisses any download dialog still open.
 */
package com.brirato.niceeyeslivk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.brirato.vyslib.AdTestDevice;
import com.brirato.vyslib.Utils;
import com.brirato.vyslib.analytics.Analytics;

import java.util.List;

public abstract class AdActivityBase extends AppCompatActivity {
    protected Analytics analytics;
    protected String logTag = "ActivityBase";
    protected boolean showHelpMenu = false;
    protected boolean showHomeMenu = false;
    /**
     * Latest download dialog built by showDownloadDialog, kept so onStop can dismiss it; a later
     * call replaces the reference.
     */
    private AlertDialog dialog = null;
    /**
     * Most recently loaded ad of either format, set by the load callbacks and released by
     * destroyNativeAd.
     */
    private NativeAd nativeAd;
    private long lastCheckTime = 0;
    private final long unlockDuration = 3600;
    private final String unlockTimeKey = "prounlocktime";
    // Native ad variables
    private boolean adLoading = false;
    /**
     * Set by the listener's onAdFailedToLoad and cleared by a new request or a successful load;
     * onResume retries while it is true.
     */
    private boolean adFailed = false;
    /**
     * Together with the next three fields, these are the arguments of the last requestAd call,
     * stored so onResume can reissue the identical request.
     */
    private String adUnitId = "";
    private boolean loadContentAd = false;
    private boolean loadAppInstallAd = false;
    private LinearLayout adContainer = null;
    /**
     * Zero means no ad has loaded since the last request, and onResume never treats zero as
     * expired, so a pending request is not restarted.
     */
    private long adExpireTime = 0; // Time of ad expiration in msec
    /**
     * Seconds, multiplied by 1000 in the load callbacks: an ad loaded at t ms expires at t +
     * 3,600,000 ms.
     */
    private final long adRefreshInterval = 3600; // 1 hour

    // Derived activities set this to skip setting the content view and toolbar
    protected boolean skipContentView = false;

    /**
     * onCreate calls this before building Analytics, so the tag is already set when events are
     * logged.
     */
    abstract String getLogTag();
    abstract int getLayoutId();

    /**
     * Parallel resource arrays, each holding one entry.
     */
    protected final int [] appNameIds = new int[] {
            R.string.app_name_face28};
    protected final int[] appDescIds = new int[] {
            R.string.app_desc_face28};
    protected final int[] appUrlIds = new int[] {
            R.string.app_url_face28};
    protected final int[] appIconIds = new int[] {
            R.drawable.ic_launcher_f28};
    protected final int[] adImageIds = new int[] {
            R.drawable.ad_f28};

    /**
     * Set up analytics, the content view and the toolbar
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize analytics
        logTag = getLogTag();
        // Analytics is enabled when the enableAnalytics integer resource is greater than zero.
        boolean bEnableAnalytics = getApplicationContext().getResources().getInteger(R.integer.enableAnalytics) > 0;
        analytics = new Analytics(this, bEnableAnalytics);

        // This flag is read only here, so a subclass must set it before this method runs, for
        // example in a field initializer.
        if (skipContentView==false) {
            setContentView(getLayoutId());
            // The layout returned by getLayoutId must contain a view with id toolbar for it to
            // become the action bar.
            Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
            setSupportActionBar(tb);
        }
    }



    /**
     * Resets the failure and expiry state, then builds an AdLoader that registers one callback per
     * requested format. Each callback fills an inflated ad view and puts it in linearLayout in
     * place of its current children. The request is asynchronous, so the fields it sets are later
     * updated from the callbacks.
     */
    private void requestAd(final String unitId, final LinearLayout linearLayout, boolean bAppInstallAd, boolean bContentAd) {
        adLoading = true;
        adContainer = linearLayout;
        adUnitId = unitId;
        loadContentAd = bContentAd;
        loadAppInstallAd = bAppInstallAd;
        adFailed = false;
        adExpireTime = 0;
        // On a registered test device the real unit id is swapped for the test ad unit id
        // resource; the real id is still what is stored for reloads.
        String testAdId = unitId;
        if (AdTestDevice.isTestDevice(getApplicationContext()))
            testAdId = getString(R.string.google_testadid_nativead);

        AdLoader.Builder builder = new AdLoader.Builder(this, testAdId);

        // When both formats are requested, both listeners are registered, and the callback that
        // runs matches the format that was actually served.
        if (bAppInstallAd) {
            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                    analytics.logEvent(logTag, "NativeAd", "LoadOK_AIA");
                    nativeAd = appInstallAd;
                    // The expiry is set even if the view cannot be built below, so onResume will
                    // still refresh this ad after the interval.
                    adExpireTime = System.currentTimeMillis() + adRefreshInterval * 1000;
                    adFailed = false;
                    if (appInstallAd != null && linearLayout != null) {
                        // The view is inflated with no parent because it is attached to
                        // linearLayout only after all assets are filled.
                        NativeAppInstallAdView adView = (NativeAppInstallAdView)getLayoutInflater().inflate(R.layout.nativead_appinstall, null);
                        ImageView imageView = (ImageView)adView.findViewById(R.id.appinstallad_image);
                        ImageView appIconView = (ImageView)adView.findViewById(R.id.appinstallad_appicon);
                        TextView headlineView = (TextView)adView.findViewById(R.id.appinstallad_headline);
                        TextView bodyView = (TextView)adView.findViewById(R.id.appinstallad_body);
                        Button callToActionView = (Button)adView.findViewById(R.id.appinstallad_call_to_action);
                        adView.setHeadlineView(headlineView);
                        ((TextView) adView.getHeadlineView()).setText(appInstallAd.getHeadline());
                        adView.setBodyView(bodyView);
                        ((TextView) adView.getBodyView()).setText(appInstallAd.getBody());
                        adView.setCallToActionView(callToActionView);
                        ((Button) adView.getCallToActionView()).setText(appInstallAd.getCallToAction());
                        if (imageView != null) {
                            adView.setImageView(imageView);
                            List<NativeAd.Image> imageList = appInstallAd.getImages();
                            // The image list can be empty, and only the first image is ever shown.
                            if (imageList.size() > 0) {
                                ((ImageView) adView.getImageView()).setImageDrawable(imageList.get(0).getDrawable());
                            }
                        }
                        if (appIconView != null) {
                            // The icon view is registered only when the ad supplies an icon, so an
                            // icon-less ad leaves the placeholder view untouched.
                            if (appInstallAd.getIcon() != null) {
                                adView.setIconView(appIconView);
                                ((ImageView) adView.getIconView()).setImageDrawable(appInstallAd.getIcon().getDrawable());
                            }
                        }
                        // Called after every asset view is assigned, so the SDK can tie those
                        // views to this ad for click and impression handling.
                        adView.setNativeAd(appInstallAd);
                        // Clears any previous ad or placeholder so the container holds only one ad
                        // view.
                        linearLayout.removeAllViews();
                        linearLayout.addView(adView);
                    }
                    else {
                        analytics.logError(logTag, "NativeAIAdNull", 0);
                    }

                }

            });
        }
        if (bContentAd) {
            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd contentAd) {
                    analytics.logEvent(logTag, "NativeAd", "LoadOK_Cnt");
                    nativeAd = contentAd;
                    adExpireTime = System.currentTimeMillis() + adRefreshInterval * 1000;
                    adFailed = false;
                    if (contentAd != null && linearLayout != null) {
                        NativeContentAdView adView = (NativeContentAdView)getLayoutInflater().inflate(R.layout.nativead_content, null);
                        ImageView imageView = (ImageView)adView.findViewById(R.id.contentad_image);
                        ImageView logoView = (ImageView)adView.findViewById(R.id.contentad_logo);
                        TextView headlineView = (TextView)adView.findViewById(R.id.contentad_headline);
                        TextView bodyView = (TextView)adView.findViewById(R.id.contentad_body);
                        Button callToActionView = (Button)adView.findViewById(R.id.contentad_call_to_action);
                        adView.setHeadlineView(headlineView);
                        ((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());
                        adView.setBodyView(bodyView);
                        ((TextView) adView.getBodyView()).setText(contentAd.getBody());
                        adView.setCallToActionView(callToActionView);
                        ((Button) adView.getCallToActionView()).setText(contentAd.getCallToAction());
                        if (imageView != null) {
                            adView.setImageView(imageView);
                            List<NativeAd.Image> imageList = contentAd.getImages();
                            if (imageList.size() > 0) {
                                ((ImageView) adView.getImageView()).setImageDrawable(imageList.get(0).getDrawable());
                            }
                        }
                        // The logo view is registered even without a logo. If the ad has no logo
                        // and the layout lacks a main image view, the first image is shown as the
                        // logo instead.
                        if (logoView != null) {
                            adView.setLogoView(logoView);
                            if (contentAd.getLogo() != null) {
                                ((ImageView) adView.getLogoView()).setImageDrawable(contentAd.getLogo().getDrawable());
                            }
                            else if (imageView == null) {
                                List<NativeAd.Image> imageList = contentAd.getImages();
                                if (imageList.size() > 0) {
                                    ((ImageView) adView.getLogoView()).setImageDrawable(imageList.get(0).getDrawable());
                                }
                            }
                        }
                        adView.setNativeAd(contentAd);
                        linearLayout.removeAllViews();
                        linearLayout.addView(adView);
                    }
                    else {
                        analytics.logError(logTag, "NativeCntAdNull", 0);
                    }

                }

            });
        }

        // Default options: no format-specific image or orientation settings are passed.
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .build();
        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                // The error code is appended to the event label, for example "LoadFail:3".
                adFailed = true;
                analytics.logEvent(logTag, "NativeAd", "LoadFail:" + String.valueOf(i));
            }

            @Override
            public void onAdLoaded() {
                adFailed = false;
                analytics.logEvent(logTag, "NativeAd", "LoadOK");
            }

        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }
    /**
     * Destroys the held ad using whichever of the two concrete ad types it is, then drops the
     * reference so a second call does nothing.
     */
    private void destroyNativeAd() {

        if (nativeAd != null) {
            if (nativeAd instanceof NativeContentAd) {
                ((NativeContentAd) nativeAd).destroy();
            }
            else if (nativeAd instanceof NativeAppInstallAd) {
                ((NativeAppInstallAd) nativeAd).destroy();
            }
            nativeAd = null;
        }
    }

    @Override
    public void onDestroy() {
        // The ad is released before the activity finishes tearing down.
        destroyNativeAd();
        super.onDestroy();
    }

    /**
     * Load and inflate a content or app install native ad
     * @param unitId Ad unit ID of the native ad
     * @param linearLayout layout it into a passed linear layout
     */
    protected final void loadNativeAd(final String unitId, final LinearLayout linearLayout) {
        // Both app install and content formats are accepted.
        requestAd(unitId, linearLayout, true, true);
    }

    /**
     * Handle action bar item clicks here. The action bar will
     * automatically handle clicks on the Home/Up button, so long
     * as you specify a parent activity in AndroidManifest.xml.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_help) {
            onHelpClicked();
            return true;
        }
        if (id == R.id.action_home) {
            onHomeClicked();
            return true;
        }

        // Any item other than help or home goes to the default handling, including the Up button.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empty hook that a subclass overrides to react to the help item; the item is shown only when
     * showHelpMenu is true.
     */
    protected void onHelpClicked() {
    }
    protected void onHomeClicked() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_base, menu);

        // Both flags are read only when the menu is created, so changing them later requires the
        // menu to be recreated.
        if (showHelpMenu == false) {
            MenuItem item = menu.findItem(R.id.action_help);
            if (item != null) {
                item.setVisible(false);
            }
        }

        if (showHomeMenu == false) {
            MenuItem item = menu.findItem(R.id.action_home);
            if (item != null) {
                item.setVisible(false);
            }
        }
        return true;
    }

    /**
     * Shows a dialog with the given title and icon. The Download button opens the store page for
     * appreference, trying the store app first and falling back to the web page.
     */
    void showDownloadDialog(String appname, final String appreference, int icon) {
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Uri uriMarket = null;
                    Uri uriBoring = null;
                    // Utils.isAmazon picks the Amazon store scheme and URL; otherwise the market
                    // scheme and a Google Play link are used.
                    if (Utils.isAmazon()) {
                        uriMarket = Uri
                                .parse("amzn://apps/android?p=" + appreference);
                        uriBoring = Uri
                                .parse("http://www.amazon.com/gp/mas/dl/android?p=" + appreference);
                    } else {
                        uriMarket = Uri
                                .parse("market://details?id=" + appreference);
                        uriBoring = Uri
                                .parse("http://play.google.com/store/apps/details?id=" + appreference);

                    }
                    Intent market = new Intent(Intent.ACTION_VIEW, uriMarket);
                    Intent boring = new Intent(Intent.ACTION_VIEW, uriBoring);

                    // If no app handles the store scheme, ActivityNotFoundException is caught and
                    // the http link opens instead.
                    try {
                        startActivity(market);
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(boring);
                    }
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_downloadapp,
                null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        imageView.setImageResource(icon);
        builder.setView(view);
        builder.setTitle(appname);
        // Both buttons share one listener, which acts only on the positive button; Cancel just
        // closes the dialog.
        builder.setNegativeButton(R.string.dialog_btn_cancel, buttonListener);
        builder.setPositiveButton(R.string.dialog_btn_download, buttonListener);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Dismiss the open dialog, if any
     */
    @Override
    public void onStop() {
        super.onStop();
        // Dismissing on stop keeps a dialog from staying open after the activity leaves the
        // screen.
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Reload native ad on resume in the case of ad failure or expiration
     */
    @Override
    public void onResume() {
        super.onResume();
        // This flag becomes true only after loadNativeAd has been called, so activities that never
        // request an ad skip the reload check.
        if (adLoading) {
            // For example, with adExpireTime at 1,000,000 and the current time at 1,000,001, the
            // ad counts as expired; with adExpireTime at 0 it never does.
            boolean expired = (System.currentTimeMillis()>adExpireTime) && adExpireTime!=0;
            if (adFailed || expired) {
                destroyNativeAd();
                requestAd(adUnitId, adContainer, loadAppInstallAd, loadContentAd);
            }
        }
    }
}
