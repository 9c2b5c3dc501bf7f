/*
 * Drives Facebook Audience Network ads: a static interstitial shared by the app, plus one native
 * ad and one native banner per instance. initAdsFull builds the interstitial and loads it; its
 * listener reloads after every dismissal and reports loads and dismissals to the listener stored
 * by showAdFull. showNativeAd builds the native ad once, then inflates it into the given layout
 * either at once or when the load finishes, hiding the placeholder views it was given.
 * showNativeBannerAd renders a fresh native banner into the medium container and hides the AdMob
 * banner. Nothing loads unless the package name equals AdHelper.getText().
 */
package com.obtedor.screenrecorder.adlib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.obtedor.screenrecorder.R;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;
import java.util.List;

public class FbAdsUtil {

    /**
     * Built once by showNativeAd; its load listener keeps the first call's arguments, so an ad
     * that finishes loading later is inflated into that call's layout and hides that call's views.
     */
    private NativeAd nativeAd;
    /**
     * Replaced on each showNativeBannerAd; the load listener ignores any ad that is no longer this
     * one.
     */
    private NativeBannerAd nativeBannerAd;

    public static final String NATIVE_BANNER_ID = "YOUR_FB_NATIVE_BANNER_ID";
    public static final String NATIVE_MAIN = "YOUR_FB_NATIVE_MAIN_ID";
    /**
     * Used by FbAdsUtilStart for the start interstitial; FULL_ID serves the one kept here.
     */
    public static final String FULL_START = "YOUR_FB_FULL_START_ID";
    public static final String FULL_ID = "YOUR_FB_FULL_ID";

    private static InterstitialAd interstitialAd;
    /**
     * Stored by showAdFull and cleared after its onAdsClose runs on dismissal.
     */
    private static AdmobUtils.OnAdsCloseListener mAdsCloseListener;

    public static void initAdsFull(final Activity context) {
        // Each call destroys the previous interstitial and replaces the static reference.
        destroy();
        interstitialAd = new InterstitialAd(context, FULL_ID);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            // A failed load is ignored and not retried, so showAdFull returns false until another
            // load succeeds.
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Fires onAdsLoaded only while a listener from showAdFull is still stored.
                if (mAdsCloseListener != null) {
                    mAdsCloseListener.onAdsLoaded();
                }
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
                // Reloads with the Activity captured at init, so the next showAdFull can find a
                // ready ad.
                loadAdsFull(context);
            }
        });
        // The listener is set either way; on a package mismatch no load starts.
        if (!context.getPackageName().equals(AdHelper.getText())) {
            return;
        }
        loadAdsFull(context);
    }

    private static void loadAdsFull(Activity activity) {
        // After initAdsFull has assigned the ad this branch is taken, so init and load do not call
        // each other in a loop.
        if (interstitialAd != null) {
            interstitialAd.loadAd();
        } else {
            initAdsFull(activity);
        }
    }

    /**
     * Has an empty body; loading happens only through initAdsFull.
     */
    public static void loadAdIfNeed(Activity activity) {
    }


    /**
     * The listener is stored only for a loaded ad, until it is dismissed. A show that fails or
     * throws yields false.
     */
    public static boolean showAdFull(AdmobUtils.OnAdsCloseListener listener) {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            mAdsCloseListener = listener;
            try {
                return interstitialAd.show();
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    public static void destroy() {
        // Keeps the destroyed object in the field until initAdsFull replaces it.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    public void destroyNative() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }
    }

    public void showNativeAd(final Activity context, final NativeAdLayout nativeAdLayout, final boolean isMain,
                             final String id, final AppLovinUtil appLovinUtil, final List<View> hideViews) {
        // Only the first call creates the ad and its listener; later calls reuse both.
        if (nativeAd == null) {
            nativeAd = new NativeAd(context, id);
            nativeAd.setAdListener(new NativeAdListener() {

                @Override
                public void onMediaDownloaded(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    inflateNative(context, nativeAdLayout, isMain, id, hideViews);
                    // Once the Facebook native ad shows, the AppLovin rectangle is torn down
                    // through its helper.
                    appLovinUtil.destroyMrect();
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
        }
        // Checked after the ad is built, so a mismatch leaves an unloaded ad that never shows.
        if (!context.getPackageName().equals(AdHelper.getText())) {
            return;
        }
        // An ad already loaded by an earlier call is inflated at once; otherwise the listener
        // inflates it when loading ends.
        if (nativeAd.isAdLoaded()) {
            inflateNative(context, nativeAdLayout, isMain, id, hideViews);
            appLovinUtil.destroyMrect();
        } else {
            nativeAd.loadAd();
        }
    }

    private void inflateNative(Activity context, NativeAdLayout nativeAdLayout, boolean isMain,
                               String id, List<View> hideViews) {
        // Detaches the ad from the views of a previous inflate before it is registered with the
        // new ones.
        nativeAd.unregisterView();
        ((View) nativeAdLayout.getParent()).setVisibility(View.VISIBLE);
        // Add the Ad view into the ad container.
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the Ad view.
        ViewGroup adView;
        // isMain picks between the two layouts; both must hold every id looked up below except the
        // social context, which may be absent.
        if (isMain) {
            adView = (ViewGroup) inflater.inflate(R.layout.custom_native_ads_old, nativeAdLayout, false);
        } else {
            adView = (ViewGroup) inflater.inflate(R.layout.custom_native_ads_charge, nativeAdLayout, false);
        }
        // Cleared first so a later call replaces the ad view instead of stacking another.
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView);

        // Add the AdChoices icon
        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, nativeAdLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);
        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        TextView nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        if (nativeAdSocialContext != null) {
            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        }
        // INVISIBLE keeps the button's space in the layout when the ad has no call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Only the title and the call-to-action are passed as clickable views.
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);

        // Placeholders are hidden only after the ad is in place; null entries from missing ids are
        // skipped, and the shimmer animation is stopped.
        for (View view : hideViews) {
            if (view != null) {
                view.setVisibility(View.GONE);
                if (view instanceof ShimmerLayout) {
                    ((ShimmerLayout) view).stopShimmerAnimation();
                }
            }
        }
    }

    /**
     * Hides both Facebook containers where present; a missing id yields null and is skipped.
     */
    public static void hideNativeAd(Activity activity) {
        NativeAdLayout nativeAdLayout = activity.findViewById(R.id.native_ad_container);
        NativeAdLayout nativeAdLayoutMedium = activity.findViewById(R.id.native_ad_container_medium);
        if (nativeAdLayout != null) {
            nativeAdLayout.setVisibility(View.GONE);
        }

        if (nativeAdLayoutMedium != null) {
            nativeAdLayoutMedium.setVisibility(View.GONE);
        }

    }

    public void showNativeBannerAd(final Activity context, final NativeBannerAdView.Type type) {
        // Looked up without a null check, so a layout lacking this id fails when the ad loads and
        // is added.
        final NativeAdLayout nativeAdContainer = context.findViewById(R.id.native_ad_container_medium);

        nativeBannerAd = new NativeBannerAd(context, NATIVE_BANNER_ID);
        nativeBannerAd.setAdListener(new NativeAdListener() {

            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // A banner replaced by a later call may still finish loading; its result is
                // dropped.
                if (ad != nativeBannerAd) {
                    return;
                }
                // Both colours are opaque values in ARGB form.
                NativeAdViewAttributes attributes = new NativeAdViewAttributes().setButtonColor(0xFF4080FF).setButtonTextColor(0xFFFFFFFF);
                View adView = NativeBannerAdView.render(context, nativeBannerAd, type, attributes);
                nativeAdContainer.removeAllViews();
                nativeAdContainer.addView(adView);
                nativeAdContainer.setVisibility(View.VISIBLE);
                // Hides the AdMob banner container once the Facebook banner is visible.
                AdmobUtils.hideBannerAd(context);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        // On a mismatch the banner never loads and the container is left unchanged.
        if (!context.getPackageName().equals(AdHelper.getText())) {
            return;
        }
        nativeBannerAd.loadAd();
    }
}
