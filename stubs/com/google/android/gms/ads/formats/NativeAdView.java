// Stand-in for the Google Mobile Ads SDK: base of the native ad views, holding the asset views.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View headline, body, callToAction, image;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View v) { headline = v; }
    public View getHeadlineView() { return headline; }
    public void setBodyView(View v) { body = v; }
    public View getBodyView() { return body; }
    public void setCallToActionView(View v) { callToAction = v; }
    public View getCallToActionView() { return callToAction; }
    public void setImageView(View v) { image = v; }
    public View getImageView() { return image; }
    /**
     * This is empty in this stub, while the SDK registers the ad with this view to track clicks
     * and impressions.
     */
    public void setNativeAd(NativeAd ad) { }
}
