/*
 * Static helpers used across the app: API-level checks, dp/pixel conversion, an mm:ss formatter
 * for a seconds counter, typefaces loaded from assets, an overlay-permission check, a short
 * vibration, and launchers for rating, sharing and the privacy policy page. The only state is the
 * two typeface caches, which are filled on the first successful load and reused after that. Most
 * methods need a Context only to reach resources, assets or system services.
 */
package com.obtedor.screenrecorder.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.dialogs.RateStarDialog;

import java.io.UnsupportedEncodingException;

public class AppUtils {
    /**
     * Fonts loaded on first use and shared by every caller; each stays null until its load from
     * assets succeeds.
     */
    private static Typeface tfRegular, tfMedium;

    /**
     * True on API 23 (M) and later.
     */
    public static boolean isAndroid23() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    }

    /**
     * True on API 26 (O) and later.
     */
    public static boolean isAndroid26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Decodes a Base64 string into text. If getting the UTF-8 bytes throws, data stays the empty
     * array and an empty string is returned. Malformed Base64 makes Base64.decode throw
     * IllegalArgumentException, and a null argument throws NullPointerException. The decoded bytes
     * are turned into a String with the platform default charset.
     */
    public static String getText(String base64Text){
        byte[] data = new byte[0];
        try {
            data = Base64.decode(base64Text.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
        }
        Log.d("Base64", new String(data) );
        return new String(data);
    }

    /**
     * Looks up the status bar height by name among the framework's own dimen resources.
     * getIdentifier returns 0 when the name is absent, and the method then returns 0 instead of
     * reading an invalid id.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Formats seconds as mm:ss. For example, 7 gives "00:07", 75 splits into min 1 and sec 15 for
     * "01:15", and 754 gives "12:34". Minutes are not capped at 59, so 3600 gives "60:00".
     */
    public static String changeCountTimeToString(int second) {
        String result = "00:";
        if (second < 60) {
            result += (second < 10 ? "0" + second : second);
            return result;
        } else {
            int min = second / 60;
            int sec = second % 60;
            if (min < 10) {
                result = (sec < 10 ? "0" + min + ":0" + sec : "0" + min + ":" + sec);
                return result;
            } else {
                result = (sec < 10 ? min + ":0" + sec : min + ":" + sec);
                return result;
            }
        }
    }

    public static int convertDpToPixel(Context context, float dp) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        // The density factor is dpi over 160, so at 480 dpi, 24 dp becomes 24 * 3 = 72 px, and at
        // 420 dpi it becomes 63 px.
        float px = dp * (density / (float) DisplayMetrics.DENSITY_DEFAULT);
        // The cast truncates, so 10.5 dp at 420 dpi (27.5625 px) gives 27.
        return (int) px;
    }


    /**
     * Reverses convertDpToPixel by dividing by dpi/160, then truncates: 100 px at 480 dpi gives
     * 33.33, which becomes 33 dp.
     */
    public static int convertPixelsToDp(Context context, float px) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        float dp = px / (density / (float) DisplayMetrics.DENSITY_DEFAULT);
        return (int) dp;
    }


    /**
     * Returns the cached regular face and loads it from the assets font file on first use. If
     * loading throws, Typeface.DEFAULT is returned and the cache stays null, so the next call
     * tries again.
     */
    public static Typeface getTypefaceRobotoRegular(Context context) {
        if (tfRegular != null) {
            return tfRegular;
        } else {
            try {
                tfRegular = Typeface.createFromAsset(context.getAssets(), "fonts/sans_regular.ttf");
                return tfRegular != null ? tfRegular : Typeface.DEFAULT;
            } catch (Exception e) {
                return Typeface.DEFAULT;
            }
        }
    }

    /**
     * Uses the same caching and fallback as the regular face, but reads the bold asset file.
     */
    public static Typeface getTypefaceRobotoMedium(Context context) {
        if (tfMedium != null) {
            return tfMedium;
        } else {
            try {
                tfMedium = Typeface.createFromAsset(context.getAssets(), "fonts/sans_bold.ttf");
                return tfMedium != null ? tfMedium : Typeface.DEFAULT;
            } catch (Exception e) {
                return Typeface.DEFAULT;
            }

        }
    }


    /**
     * Below API 23 there is no runtime check to make, so the result stays true. From 23 on, the
     * answer comes from Settings.canDrawOverlays.
     */
    public static boolean checkOverlayPermission(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.canDrawOverlays(context);
        }
        return result;
    }

    /**
     * Vibrates once: 50 ms at default amplitude on API 26+, otherwise 100 ms through the older
     * long-based call.
     */
    public static void vibrate(Context mContext) {
        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(100);
        }

    }

    /**
     * isRes only chooses which RateStarDialog constructor runs. The new dialog is neither stored
     * nor shown here, so any display is up to RateStarDialog.
     */
    public static void rateApp(Context mContext , boolean isRes){
        if (isRes){
            new RateStarDialog(mContext, true);
        }else {
            new RateStarDialog(mContext);
        }

    }

    /**
     * Opens the system chooser with a plain-text share. The subject is the app name and the body
     * is the store_link string formatted with this package name. Any exception, including no
     * activity able to take the intent, is caught and ignored, so a failure shows nothing.
     */
    public static void shareApp(Context mContext) {
        try {
            Intent mIntent = new Intent(Intent.ACTION_SEND);
            mIntent.setType("text/plain");
            mIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.app_name));
            String sAux = mContext.getString(R.string.store_link, mContext.getPackageName());
            mIntent.putExtra(Intent.EXTRA_TEXT, sAux);
            mContext.startActivity(Intent.createChooser(mIntent, mContext.getString(R.string.share_with)));
        } catch (Exception e) {
        }

    }

    /**
     * Opens the privacy_policy_link string in whatever app handles ACTION_VIEW for that URI. If
     * there is no such app, the ActivityNotFoundException is only printed.
     */
    public static void openPolicy(Context context) {
        String url = context.getString(R.string.privacy_policy_link);
        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
