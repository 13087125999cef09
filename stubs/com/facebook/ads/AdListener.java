// Stand-in for the Facebook Audience Network SDK: there is no ad network here, so every load
// reports "No fill" through onError on the main looper.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
