/*
 * Manages the app's ads. Mobile Ads is initialised, a banner is sized to the screen width and
 * loaded, and at most one loaded interstitial waits in a static field. loadInterAd fills or clears
 * that field from its callback. showInterAd uses the ad up and asks for the next one, so nothing
 * is shown until a first loadInterAd has succeeded.
 */
package com.talrirel.facetuneeditor;

import android.app.Activity;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * The banner and the interstitial that is shown every few tool opens.
 */
public class AdUtils {

    // Tool opens between two interstitials.
    private static final int INTER_AD_EVERY = 3;

    public static int adCounter = 0;
    private static InterstitialAd mInterstitialAd;

    public static void initAd(Activity activity) {
        MobileAds.initialize(activity);
    }

    /**
     * Sizes the banner to the screen's width in dp, then loads it.
     */
    public static void loadAdaptiveBanner(Activity activity, AdView adView) {
        DisplayMetrics outMetrics = activity.getResources().getDisplayMetrics();
        // Pixels over density gives dp, truncated: 1080 px at density 2.625 gives 411 dp.
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth));
        adView.loadAd(new AdRequest.Builder().build());
    }

    public static void loadInterAd(Activity activity) {
        InterstitialAd.load(activity, activity.getString(R.string.admob_inter_id), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failed load leaves the field null, so showInterAd skips until another
                        // load succeeds; nothing retries here.
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Shows the loaded interstitial every INTER_AD_EVERY tool opens, then loads the next one.
     */
    public static void showInterAd(Activity activity) {
        // With INTER_AD_EVERY at 3, counts 0, 3 and 6 pass, while 1, 2, 4 and 5 skip.
        if (adCounter % INTER_AD_EVERY == 0 && mInterstitialAd != null) {
            mInterstitialAd.show(activity);
            // Cleared before reloading, so the same ad is not shown twice and later calls skip
            // until the new load's callback arrives.
            mInterstitialAd = null;
            loadInterAd(activity);
        }
    }
}
