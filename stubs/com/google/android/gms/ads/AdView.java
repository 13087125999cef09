// Stand-in for the Google Mobile Ads SDK (AdMob): there is no ad network here, so an interstitial
// load reports onAdFailedToLoad on the main looper and a banner shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
