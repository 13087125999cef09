/*
 * Shows a Facebook Audience Network banner and interstitial as soon as the screen is created, and
 * falls back to AdMob when a Facebook request reports an error. For the banner, the Facebook view
 * goes into bannerContainer: on success the AdMob area adLayout is hidden, and on error the
 * container is hidden and the layout's AdMob banner is loaded. For the interstitial, a Facebook ad
 * is shown as soon as it loads, and on error a toast appears and an AdMob interstitial is
 * requested that also shows itself on load. Facebook objects are released when the AdMob fallback
 * loads and again in onDestroy.
 */
package com.od.periscope;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Guide extends AppCompatActivity {
    /**
     * Comes from the layout, not built in code, and is only loaded on the fallback path.
     */
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Both are looked up in onCreate before any ad request, since the Facebook banner listener
     * uses them.
     */
    LinearLayout bannerContainer, adLayout;

    //AdMob IDs
    private String interstitialAdUnitId = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
    private String adAppId = "YOUR_ADMOB_APP_ID";
    private String bannerAdUnitId = "YOUR_ADMOB_BANNER_AD_UNIT_ID";

    //Facebook Audience Network ads
    private com.facebook.ads.AdView facebookAdView;
    private com.facebook.ads.InterstitialAd facebookInterstitialAd;

    //load interstitial ad
    public void loadInterstitialAd() {
        // Each call builds a new interstitial and drops the earlier reference.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialAdUnitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdLoaded() {
                // By now the Facebook interstitial has failed, so its resources are released. The
                // null check covers a direct call made before any Facebook interstitial exists.
                if (facebookInterstitialAd != null) {
                    //Release Facebook interstitial ad resources
                    facebookInterstitialAd.destroy();
                }
                // Shown as soon as it loads, with no separate trigger.
                interstitialAd.show();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    //Load banner
    public void loadBannerAd() {
        // On the fallback path the Facebook banner has already errored, so it is released before
        // AdMob takes its place.
        if (facebookAdView != null) {
            //Release Facebook banner ad resources
            facebookAdView.destroy();
        }
        // The layout must contain R.id.adView, or the cast result is null and loadAd throws.
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    //Load Facebook banner
    public void loadFacebookBannerAd() {
        facebookAdView = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        // The view is added to the container before it loads, so a later error hides it together
        // with the container.
        bannerContainer.addView(facebookAdView);
        facebookAdView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                //Hide banner container
                bannerContainer.setVisibility(View.GONE);
                //Load AdMob alternative
                loadBannerAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                //Hide AdMob alternative
                adLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        facebookAdView.loadAd();
    }

    //Facebook interstitial
    public void loadFacebookInterstitialAd() {
        facebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
        facebookInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Shows the SDK's error text before switching networks.
                Toast.makeText(Guide.this, "Error: " + adError.getErrorMessage(), Toast.LENGTH_LONG).show();
                //Load AdMob interstitial ads
                loadInterstitialAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Displayed as soon as it loads, with nothing else deciding when.
                facebookInterstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }
        });
        facebookInterstitialAd.loadAd();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before findViewById, and both containers must exist before
        // loadFacebookBannerAd calls addView.
        setContentView(R.layout.activity_guide);
        adLayout = (LinearLayout) findViewById(R.id.adlayout_vdm);
        bannerContainer = (LinearLayout) findViewById(R.id.banner_container);
        // The banner and interstitial requests start together, so each falls back on its own.
        loadFacebookBannerAd();
        loadFacebookInterstitialAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases whichever Facebook objects were created. The AdMob objects are not released
        // here.
        if (facebookAdView != null) {
            facebookAdView.destroy();
        }
        if (facebookInterstitialAd != null) {
            facebookInterstitialAd.destroy();
        }
    }
}
