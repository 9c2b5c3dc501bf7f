/*
 * Keeps one AdMob interstitial in static fields shared by the whole app, and lets each instance
 * place one smart banner into the activity's banner container. initAdsFull builds the interstitial
 * once and loads it. Its listener reloads after every close, retries a failed load once per shown
 * ad, and passes load and close events to the listener that showAdFull stored. Interstitial and
 * banner requests are sent only when the app's package name equals AdHelper.getText(); otherwise
 * nothing loads and showAdFull keeps returning false.
 */
package com.obtedor.screenrecorder.adlib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.obtedor.screenrecorder.R;

public class AdmobUtils {
    /**
     * Holds the caller of the last successful showAdFull; the close callback clears it after
     * calling it, so one show notifies its listener once.
     */
    private static OnAdsCloseListener mAdsCloseListener;
    private static final String AD_UNIT_ID_adsFull = "YOUR_ADMOB_INTERSTITIAL_ID";
    private static final String AD_UNIT_ID_banner = "YOUR_ADMOB_BANNER_ID";
    private static final String TEST_DEVICE = "YOUR_TEST_DEVICE_ID";

    private AdView adsView;
    public static InterstitialAd adsFull;

    public static void initAdsFull(final Context context) {
        if (adsFull == null) {
            // The shared interstitial outlives the screen that starts it, so it holds the
            // application rather than that screen.
            final Context app = context.getApplicationContext();
            adsFull = new InterstitialAd(app);
            adsFull.setAdUnitId(AD_UNIT_ID_adsFull);
            adsFull.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    if (mAdsCloseListener != null) {
                        mAdsCloseListener.onAdsClose();
                        mAdsCloseListener = null;
                    }
                    // Reloads at once so the next showAdFull can find a loaded ad.
                    loadAdsFull(app);
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Retries only once; showAdFull clears the flag, so each shown ad allows one
                    // more retry.
                    if (!isReloaded) {
                        loadAdsFull(app);
                        isReloaded = true;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (mAdsCloseListener != null) {
                        mAdsCloseListener.onAdsLoaded();
                    }
                }
            });
        }
        // Runs on every call, so calling initAdsFull again requests a fresh ad for the existing
        // interstitial.
        loadAdsFull(context);
    }

    private static boolean isReloaded;

    private static void loadAdsFull(Context context) {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(TEST_DEVICE).build();
        // With a package name other than the decoded text the request is dropped, so the
        // interstitial never loads.
        if (!context.getPackageName().equals(AdHelper.getText())) {
            return;
        }
        adsFull.loadAd(adRequest);
    }

    /**
     * Builds and loads only when no interstitial exists; an existing one that failed to load is
     * not retried here.
     */
    public static void loadAdIfNeed(Context context) {
        if (adsFull == null) {
            initAdsFull(context);
        }
    }

    /**
     * The listener is stored only when an ad is shown, until it closes. On false the caller must
     * carry on by itself.
     */
    public static boolean showAdFull(OnAdsCloseListener listener) {
        if (adsFull != null && adsFull.isLoaded()) {
            mAdsCloseListener = listener;
            adsFull.show();
            isReloaded = false;
            return true;
        }
        return false;
    }

    public void loadAdsBanner(Activity activity) {
        final ViewGroup container = activity.findViewById(R.id.ads_banner_container);
        adsView = new AdView(activity);
        adsView.setAdSize(AdSize.SMART_BANNER);
        adsView.setAdUnitId(AD_UNIT_ID_banner);
        final AdRequest adRequest = new AdRequest.Builder().addTestDevice(TEST_DEVICE).build();
        adsView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The container is shown only after a banner loads, so an empty slot stays as the
                // layout set it.
                container.setVisibility(View.VISIBLE);
            }
        });
        // On a package mismatch the banner is never added or loaded, and the container keeps its
        // layout visibility.
        if (!activity.getPackageName().equals(AdHelper.getText())) {
            return;
        }
        container.addView(adsView);
        try {
            // An IllegalStateException from loadAd is printed and swallowed, leaving the container
            // without a loaded banner.
            adsView.loadAd(adRequest);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    public static void hideBannerAd(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.ads_banner_container);
        if (container == null) {
            return;
        }
        // Hides both the container and its parent; the parent must be a View for the cast to pass.
        container.setVisibility(View.GONE);
        ((View) container.getParent()).setVisibility(View.GONE);
    }

    public void destroyBanner() {
        if (adsView != null) {
            adsView.destroy();
        }
    }

    public interface OnAdsCloseListener {
        void onAdsClose();

        void onAdsLoaded();
    }
}
