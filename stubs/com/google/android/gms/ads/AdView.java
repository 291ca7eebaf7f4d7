// Stand-in for AdMob (com.google.android.gms.ads), which no registry here serves: only what the
// app calls, and it never fills an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    /**
     * This can be set again here, where AdMob allows it only once.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    // No ad is ever filled, so the banner stays empty.
    public void loadAd(AdRequest request) {
    }
}
