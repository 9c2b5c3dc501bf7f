package com.obtedor.screenrecorder.adlib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;

/**
 * AdMob ad for the native slots, requested as a banner. The AdView belongs to each instance.
 */
public class AdmobNativeAdvanceUtils {
    private static final String AD_UNIT_ID_native = "YOUR_ADMOB_NATIVE_ID";
    private static final String TEST_DEVICE = "YOUR_TEST_DEVICE_ID";

    private AdView adView;

    /**
     * Nothing is set up ahead: each refresh builds its own AdView.
     */
    public static void initNativeAds(Activity activity) {
        if (!activity.getPackageName().equals(AdHelper.getText())) {
            return;
        }
    }

    /**
     * The mode (0 for a native slot, 1 for a banner slot) does not change the request. The
     * container becomes visible and hideViews are hidden only once an ad has loaded.
     */
    public void refreshUnifiedNativeAd(Activity activity, final ViewGroup container, int mode,
                                       final ArrayList<View> hideViews) {
        if (!activity.getPackageName().equals(AdHelper.getText())) {
            return;
        }
        // Screens without the slot pass null.
        if (container == null) {
            return;
        }
        // A refresh replaces the previous AdView.
        destroyNative();
        container.removeView(adView);
        adView = new AdView(activity);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(AD_UNIT_ID_native);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
                for (View view : hideViews) {
                    // Null entries are views the layout lacks. Shimmer animation is stopped along
                    // with hiding.
                    if (view != null) {
                        view.setVisibility(View.GONE);
                        if (view instanceof ShimmerLayout) {
                            ((ShimmerLayout) view).stopShimmerAnimation();
                        }
                    }
                }
            }
        });
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().addTestDevice(TEST_DEVICE).build());
    }

    public void destroyNative() {
        if (adView != null) {
            adView.destroy();
        }
    }
}
