// Stand-in for AdMob (com.google.android.gms.ads), which no registry here serves: only what the
// app calls, and it never fills an ad.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
