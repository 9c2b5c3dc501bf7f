/*
 * Routes ad work across the provider helpers: static methods start the splash interstitial loads
 * and show whichever is ready, while each instance owns one helper per provider for a single
 * screen. showSplashAd tries the Facebook start interstitial first, then the AdMob interstitial,
 * and if neither is loaded calls onAdsClose at once so the caller is not left waiting.
 * loadNativeAd requests every provider and hands each a snapshot of the placeholder views it
 * should hide when its ad appears. destroyNative releases the per-instance native and banner ads.
 */
package com.obtedor.screenrecorder.adlib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeBannerAdView;
import com.obtedor.screenrecorder.R;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;

public class AllAdUtils {

    private AdmobNativeAdvanceUtils admobNativeAdvanceUtils = new AdmobNativeAdvanceUtils();
    private FbAdsUtil fbAdsUtil = new FbAdsUtil();
    private AdmobUtils admobUtils = new AdmobUtils();
    private AppLovinUtil appLovinUtil = new AppLovinUtil();

    /**
     * Only starts the loads; showSplashAd later picks among them in the order it checks them.
     */
    public static void loadOnSplash(Activity activity) {
        //Admob
        AdmobNativeAdvanceUtils.initNativeAds(activity);
        AdmobUtils.initAdsFull(activity);
        //Facebook
        FbAdsUtilStart.loadInterstitialAd(activity);
    }

    public static void showSplashAd(Context context, AdmobUtils.OnAdsCloseListener mAdsCloseListener) {
        if (!FbAdsUtilStart.show(mAdsCloseListener)) {
            if (!AdmobUtils.showAdFull(mAdsCloseListener)) {
                // Neither ad was ready, so no close callback would ever come; calling onAdsClose
                // here lets the splash flow continue.
                if (mAdsCloseListener != null) mAdsCloseListener.onAdsClose();
            }
        }
    }

    public AdmobNativeAdvanceUtils getAdmobNativeAdvanceUtils() {
        return admobNativeAdvanceUtils;
    }


    public FbAdsUtil getFbAdsUtil() {
        return fbAdsUtil;
    }

    public AppLovinUtil getAppLovinUtil() {
        return appLovinUtil;
    }

    public void destroyNative() {
        fbAdsUtil.destroyNative();
        admobNativeAdvanceUtils.destroyNative();
        admobUtils.destroyBanner();
        appLovinUtil.destroyMrect();
    }

    public void loadNativeAd(Activity activity) {
        NativeAdLayout nativeAdLayout = activity.findViewById(R.id.native_ad_container);
        ViewGroup adContainer = activity.findViewById(R.id.adView_container);
        ViewGroup appLovinContainer = activity.findViewById(R.id.applovin_ads_container);
        ViewGroup houseContainer = activity.findViewById(R.id.house_ad_container);
        ShimmerLayout shimmerAdContainer = activity.findViewById(R.id.shimmer_ad_container);

        // Grows as providers are called: each gets a clone taken before its own container is
        // added, so its list holds the placeholders and the containers of the providers asked
        // before it.
        ArrayList<View> views = new ArrayList<>();
        views.add(shimmerAdContainer);
        views.add(houseContainer);

        appLovinUtil.loadMrect(activity, appLovinContainer, (ArrayList<View>) views.clone());
        views.add(appLovinContainer);

        // Example: AppLovin got [shimmer, house]; AdMob gets [shimmer, house, appLovin]; Facebook
        // below gets all four, so a loaded Facebook ad hides every other slot.
        admobNativeAdvanceUtils.refreshUnifiedNativeAd(activity, adContainer, 0, (ArrayList<View>) views.clone());
        views.add(adContainer);
        fbAdsUtil.showNativeAd(activity, nativeAdLayout, true, FbAdsUtil.NATIVE_MAIN, appLovinUtil, (ArrayList<View>) views.clone());
    }

    /**
     * Same chain inside a given parent view but without AppLovin, so Facebook's list is [shimmer,
     * house, adContainer].
     */
    public void loadNativeAd(Activity activity, View parentContainer) {
        NativeAdLayout nativeAdLayout = parentContainer.findViewById(R.id.native_ad_container);
        ViewGroup adContainer = parentContainer.findViewById(R.id.adView_container);
        ViewGroup appLovinContainer = parentContainer.findViewById(R.id.applovin_ads_container);
        ViewGroup houseContainer = parentContainer.findViewById(R.id.house_ad_container);
        ShimmerLayout shimmerAdContainer = parentContainer.findViewById(R.id.shimmer_ad_container);

        ArrayList<View> views = new ArrayList<>();
        views.add(shimmerAdContainer);
        views.add(houseContainer);

        admobNativeAdvanceUtils.refreshUnifiedNativeAd(activity, adContainer, 0, (ArrayList<View>) views.clone());
        views.add(adContainer);
        fbAdsUtil.showNativeAd(activity, nativeAdLayout, true, FbAdsUtil.NATIVE_MAIN, appLovinUtil, (ArrayList<View>) views.clone());
    }

    /**
     * AdMob gets an empty list, so its ad hides no placeholder; the Facebook native banner goes
     * into the activity's medium container.
     */
    public void loadNativeBanner(Activity activity) {
        ViewGroup adContainer = activity.findViewById(R.id.adView_container);
        ArrayList<View> views = new ArrayList<>();
        fbAdsUtil.showNativeBannerAd(activity, NativeBannerAdView.Type.HEIGHT_100);
        admobNativeAdvanceUtils.refreshUnifiedNativeAd(activity, adContainer, 1, (ArrayList<View>) views.clone());
    }

    public void loadBanner(Activity activity) {
        // Both banners are requested; when the Facebook one loads it hides the AdMob banner
        // container.
        fbAdsUtil.showNativeBannerAd(activity, NativeBannerAdView.Type.HEIGHT_50);
        admobUtils.loadAdsBanner(activity);
    }

    public static void hideHouseAd(Activity activity) {
        ViewGroup houseAdContainer = activity.findViewById(R.id.house_ad_container);
        // The null check covers layouts without this container.
        if (houseAdContainer != null) {
            houseAdContainer.setVisibility(View.GONE);
        }
    }

    public static void hideShimmerAd(Activity activity) {
        ShimmerLayout shimmerAdContainer = activity.findViewById(R.id.shimmer_ad_container);
        if (shimmerAdContainer != null) {
            shimmerAdContainer.stopShimmerAnimation();
            shimmerAdContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Destroys only the static FbAdsUtil interstitial; the AdMob and start interstitials are left
     * alone.
     */
    public void destroyFullAds() {
        FbAdsUtil.destroy();
    }
}
