// Stand-in for the Google Mobile Ads SDK: an app install native ad.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeAppInstallAd extends NativeAd {
    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public abstract CharSequence getHeadline();
    public abstract CharSequence getBody();
    public abstract CharSequence getCallToAction();
    public abstract List<NativeAd.Image> getImages();
    public abstract NativeAd.Image getIcon();
    public abstract void destroy();
}
