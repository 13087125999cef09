// Stand-in for the Google Mobile Ads SDK (AdMob): there is no ad network here, so an interstitial
// load reports onAdFailedToLoad on the main looper and a banner shows nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
