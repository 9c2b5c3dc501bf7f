/*
 * Offers the AppLovin calls used by the other ad helpers, but every body is empty: nothing is
 * loaded or shown, showAdFull returns false and convertDpToPixel returns 0 for any input.
 */
package com.obtedor.screenrecorder.adlib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class AppLovinUtil {
    private static final String TAG = "StartApp";

    public static void initSDK(Context context) {
    }

    public void destroyMrect() {
    }

    /**
     * The container and the views to hide are ignored, so callers' placeholders stay as they were.
     */
    public void loadMrect(final Activity context, final ViewGroup mNativeContainer1, final List<View> mHouseContainer) {
    }

    public static int convertDpToPixel(Context context, int dp) {
        return 0;
    }


    public static void loadAdFullIfNeed(Context context) {
    }

    public static void loadAdsFull(Context context) {
    }

    public static boolean showAdFull(Context context) {
        return false;
    }

    public static void hideMrect(Activity activity) {
    }

}
