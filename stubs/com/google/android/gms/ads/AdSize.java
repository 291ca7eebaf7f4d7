// Stand-in for AdMob (com.google.android.gms.ads), which no registry here serves: only what the
// app calls, and it never fills an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    /**
     * Context is ignored and no height is worked out, unlike AdMob.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width);
    }

    public int getWidth() {
        return width;
    }
}
