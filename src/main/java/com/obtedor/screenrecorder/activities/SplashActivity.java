/*
 * Applies a saved language preference to the app's resources before inflating a splash layout,
 * where two background images pulse out of step. Ad loading starts at once, and after 3000 ms
 * AllAdUtils.showSplashAd is called. Its onAdsClose callback is the only path onward here: it
 * opens MainActivity and finishes the splash.
 */
package com.obtedor.screenrecorder.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.adlib.AdmobUtils;
import com.obtedor.screenrecorder.adlib.AllAdUtils;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {
    /**
     * Holds the 'key_language' value read in each onCreate; because it is static, other classes
     * can read it.
     */
    public static String language;
    private SharedPreferenceUtils sharedPreferenceUtils;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferenceUtils = new SharedPreferenceUtils(this);
        language = sharedPreferenceUtils.getString("key_language");
        Resources resources = getResources();
        String newLang = language;
        // Only a non-empty stored value changes the locale, and that value is written back
        // unchanged under the same key.
        if (!"".equals(newLang)) {
            sharedPreferenceUtils.putString("key_language", newLang);
            // Change locale settings in the app.
            // A region qualifier such as "pt-rBr" becomes the locale's country.
            Locale locale = newLang.contains("-r") ? new Locale(newLang.split("-r")[0], newLang.split("-r")[1]) : new Locale(newLang);
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration conf = resources.getConfiguration();
            // Plain "zh" is mapped to simplified Chinese (zh_CN) rather than a locale with no
            // country, and "zh-rTW" is mapped to zh_TW; every other value uses the parsed locale.
            if (language.equals("zh")) {
                    conf.locale = Locale.SIMPLIFIED_CHINESE;
                } else if (language.equals("zh-rTW")) {
                    conf.locale = Locale.TRADITIONAL_CHINESE;
                } else {
                    conf.locale = locale;
                }
                // The app resources are changed in place before setContentView, so the layout
                // inflated next uses the chosen language.
                resources.updateConfiguration(conf, dm);
        }

        setContentView(R.layout.activity_splash);
        // Loading begins here, 3000 ms before showSplashAd is called below.
        AllAdUtils.loadOnSplash(this);
        ImageView iv_bg_1 = findViewById(R.id.iv_bg_1);
        ImageView iv_bg_2 = findViewById(R.id.iv_bg_2);
        startAnimBg(iv_bg_1, 0);
        // The second image starts 500 ms after the first, so the two pulses alternate.
        startAnimBg(iv_bg_2, 500);
        // Runs on the main looper after 3000 ms; the splash stays on screen until showSplashAd
        // calls onAdsClose.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AllAdUtils.showSplashAd(SplashActivity.this,
                        new AdmobUtils.OnAdsCloseListener() {
                    @Override
                    public void onAdsLoaded() {

                    }

                    @Override
                    public void onAdsClose() {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        SplashActivity.this.finish();
                    }
                });
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each cycle scales the image from 1x to 1.3x around its centre while alpha fades from 0.5 to
     * 0 over 1000 ms. The repeat count is set on each child animation rather than on the set, and
     * timeOfset delays the start in milliseconds.
     */
    private void startAnimBg(ImageView iv, int timeOfset) {
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1.3f, 1, 1.3f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0);
        animationSet.setDuration(1000);
        animationSet.setStartOffset(timeOfset);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        iv.startAnimation(animationSet);
    }
}
