// Stand-in for the Google Mobile Ads SDK (AdMob): there is no ad network here, so an interstitial
// load reports onAdFailedToLoad on the main looper and a banner shows nothing.
package com.google.android.gms.ads;

/**
 * Has only load callbacks; the real AdListener also offers onAdOpened and onAdClosed.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
