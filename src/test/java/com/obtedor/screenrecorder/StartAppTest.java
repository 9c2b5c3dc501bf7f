/*
 * Drives the launcher splash on the main looper's virtual clock, checks that it hands off to the
 * main screen only once its delay has passed, then renders that screen to a PNG. The steps run in
 * order: the splash is built and idled, then MainActivity is built from the intent the splash
 * started, then the main window's decor view is measured, laid out and drawn into a bitmap.
 */
package com.obtedor.screenrecorder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obtedor.screenrecorder.activities.MainActivity;
import com.obtedor.screenrecorder.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the launcher activity, its 3 s splash, then the main screen with its three
 * tabs, drawn to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void splashOpensMainScreenAfterThreeSeconds() throws Exception {
        // The splash pulses its background forever: frames run only when asked, so idling ends.
        ShadowChoreographer.setPaused(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 2900 ms stays just under the 3 s delay, so no activity may have been started yet.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Another 200 ms brings the clock to 3100 ms, past the delay, so the main screen must now
        // be started and the splash finishing.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // MainActivity is built from the splash's own intent, so it opens exactly as the splash
        // asked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        BottomNavigationView tabs = main.findViewById(R.id.nav_view);
        assertEquals(3, tabs.getMenu().size());
        assertEquals(R.id.navigation_home, tabs.getSelectedItemId());

        View screen = main.getWindow().getDecorView();
        DisplayMetrics size = main.getResources().getDisplayMetrics();
        // The decor view is measured at the display's exact pixel size so the bitmap gets that
        // size; w360dp-h640dp at xhdpi (2x) gives 720 by 1280 pixels.
        screen.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, size.widthPixels, size.heightPixels);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and the folder target must already exist,
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
