// Stand-in for the Google Mobile Ads SDK (AdMob): there is no ad network here, so an interstitial
// load reports onAdFailedToLoad on the main looper and a banner shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
