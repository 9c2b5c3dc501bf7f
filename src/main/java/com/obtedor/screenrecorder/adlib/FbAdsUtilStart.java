/*
 * Holds a separate Facebook interstitial for the app's start, built from FbAdsUtil.FULL_START and
 * shown through AllAdUtils.showSplashAd. loadInterstitialAd replaces any earlier ad and starts a
 * load; show stores the listener only for a loaded ad, and the dismissal callback calls it once
 * and clears it. Unlike FbAdsUtil, nothing reloads after a dismissal, so each load yields at most
 * one show.
 */
package com.obtedor.screenrecorder.adlib;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class FbAdsUtilStart {
    private static InterstitialAd interstitialAd;
    private static AdmobUtils.OnAdsCloseListener mAdsCloseListener;

    public static void loadInterstitialAd(final Context context) {
        // The ad of an earlier load is destroyed before it is replaced.
        destroy();
        interstitialAd = new InterstitialAd(context, FbAdsUtil.FULL_START);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            // Load errors are ignored; show then returns false and the splash goes on without this
            // ad.
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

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
                if (mAdsCloseListener != null) {
                    mAdsCloseListener.onAdsClose();
                    mAdsCloseListener = null;
                }
            }
        });
        // The listener is attached before the check, but a package mismatch means no ad ever
        // loads.
        if (!context.getPackageName().equals(AdHelper.getText())) {
            return;
        }
        interstitialAd.loadAd();
    }

    public static void destroy() {
        if (interstitialAd != null) interstitialAd.destroy();
    }

    public static boolean show(AdmobUtils.OnAdsCloseListener listener) {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            mAdsCloseListener = listener;
            try {
                // The show call's own result is returned; an exception is printed and the method
                // falls through to false.
                return interstitialAd.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Nothing was shown, so no close callback will come and the caller carries on by itself.
        return false;
    }
}
