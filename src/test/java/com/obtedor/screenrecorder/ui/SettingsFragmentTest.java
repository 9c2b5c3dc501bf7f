/*
 * Robolectric tests of MainActivity's Settings tab. Each test starts the app through AppStart,
 * switches to the settings tab, and reads back what the UI stored through a SharedPreferenceUtils
 * built on the same activity. Pickers are driven by clicking a row, checking which list position
 * the dialog preselects, clicking an item, then comparing the stored string and the row's text
 * with that string-array entry. The language tests follow the restart intents from Settings
 * through SplashActivity to a new MainActivity and check the localized strings.
 */
package com.obtedor.screenrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.activities.MainActivity;
import com.obtedor.screenrecorder.activities.SplashActivity;
import com.obtedor.screenrecorder.utils.MyConstants;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The Settings tab: pickers and switches store what the user chose.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private MainActivity activity;
    private SharedPreferenceUtils prefs;

    @Before
    public void setUp() {
        activity = AppStart.start();
        AppStart.tab(activity, R.id.navigation_settings);
        // Built on the same activity as the fragment, so reads see what the UI just stored.
        prefs = new SharedPreferenceUtils(activity);
    }

    @After
    public void tearDown() {
        // Paired with AppStart.start in setUp, so each test begins from a new app start.
        AppStart.stop();
    }

    @Test
    public void eachPickerStoresAndShowsTheChosenEntry() {
        // Resolution picker: position 0 must be checked on open, and after a click on index 2 both
        // the stored value and the row text must equal entry 2 of the array.
        pick(R.id.setting_res_container, R.id.setting_res_tv, "setting_video_res", R.array.dialog_cai_dat_do_phan_giai, 0, 2);
        pick(R.id.setting_quality_container, R.id.setting_quality_tv, "setting_quality", R.array.dialog_cai_dat_chat_luong_video, 0, 1);
        pick(R.id.setting_fps_container, R.id.setting_fps_tv, "setting_fps", R.array.dialog_cai_dat_fps, 0, 2);
        // The countdown shows 3s until one is chosen, so that entry is preselected.
        pick(R.id.setting_countdown_container, R.id.setting_countdown_tv, "setting_countdown", R.array.dialog_cai_dat_dem_nguoc, 1, 3);
        // Opened again, the picker preselects the stored entry.
        activity.findViewById(R.id.setting_fps_container).performClick();
        // Entry 2 was stored for fps just above, so reopening must check position 2.
        assertEquals(2, AppStart.dialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void languagePickerRestartsTheAppInThatLanguageAndStoredSettingsStillParse() {
        prefs.putString("setting_video_res", activity.getString(R.string.video_res_720));
        prefs.putString("setting_quality", activity.getString(R.string.auto));
        activity.findViewById(R.id.setting_language_container).performClick();
        // The item index is looked up by key, so the test follows the order of languageMaps and
        // does not depend on where "de" sits; this needs the dialog items to be listed in the
        // map's key order.
        shadowOf(AppStart.dialog()).clickOnItem(new ArrayList<>(MyConstants.languageMaps.keySet()).indexOf("de"));
        assertEquals("de", prefs.getString("key_language"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());

        // The splash pulses its background forever: frames run only when asked.
        ShadowChoreographer.setPaused(true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, restart).setup();
        // Runs queued main-looper work for 3100 ms, so the splash must start its next activity
        // within that time.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        // Built from the intent the splash started, so it receives whatever extras the splash
        // passed.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash.get()).getNextStartedActivity()).setup();
        AppStart.tab(main.get(), R.id.navigation_settings);
        BottomNavigationView tabs = main.get().findViewById(R.id.nav_view);
        // German titles show that the restarted app applied the stored key_language.
        assertEquals("Einstellungen", tabs.getMenu().findItem(R.id.navigation_settings).getTitle().toString());
        assertEquals("Ton aufnehmen", ((TextView) ((ViewGroup) main.get().findViewById(R.id.setting_audio_container)).getChildAt(0)).getText().toString());
        // The values stored in English still match the entries the recorder and pickers parse.
        assertEquals("720p", ((TextView) main.get().findViewById(R.id.setting_res_tv)).getText().toString());
        // Compares the German resource with the value that was stored from the English activity.
        assertEquals(main.get().getString(R.string.auto), prefs.getString("setting_quality"));
        main.get().findViewById(R.id.setting_res_container).performClick();
        // The stored 720p entry must be preselected at position 1 of the resolution list.
        assertEquals(1, AppStart.dialog().getListView().getCheckedItemPosition());
        // These controllers were built here rather than by AppStart, so this test destroys them
        // itself.
        main.pause().stop().destroy();
        splash.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "fr")
    public void defaultLanguageRestartsOnceInThePhonesLanguage() {
        activity.findViewById(R.id.setting_language_container).performClick();
        shadowOf(AppStart.dialog()).clickOnItem(new ArrayList<>(MyConstants.languageMaps.keySet()).indexOf("de"));
        // Drops the restart caused by picking German, so the checks below see only the second
        // pick.
        shadowOf(activity).clearNextStartedActivities();
        assertEquals("Einstellungen", activity.getString(R.string.settings));

        activity.findViewById(R.id.setting_language_container).performClick();
        // Index 0 is the default entry: it stores an empty key_language.
        shadowOf(AppStart.dialog()).clickOnItem(0);
        assertEquals("", prefs.getString("key_language"));
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Null means exactly one restart was started for the default pick.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Paramètres", activity.getString(R.string.settings));
    }

    @Test
    public void eachSwitchStoresItsStateByTapOrRow() {
        // Each pair is {row container, switch}; keys[i] is the preference behind rows[i].
        int[][] rows = {{R.id.setting_audio_container, R.id.setting_audio_sw},
                {R.id.setting_hide_window_container, R.id.setting_hide_window_sw},
                {R.id.setting_shake_stop_container, R.id.setting_shake_stop_sw},
                {R.id.setting_close_app_when_exit_container, R.id.setting_close_app_when_exit_sw},
                {R.id.setting_disable_popup_screenshots_container, R.id.setting_disable_popup_screenshots_sw}};
        String[] keys = {"setting_audio_record", "setting_hide_window", "setting_shake_close",
                "setting_dont_close_app", "setting_tat_de_xuat"};
        for (int i = 0; i < rows.length; i++) {
            Switch sw = activity.findViewById(rows[i][1]);
            // Assumes every switch starts off: one tap on the switch itself must check it and
            // store true.
            sw.performClick();
            assertTrue(keys[i], sw.isChecked() && prefs.getBoolean(keys[i]));
            // A tap on the row must toggle the same switch back, so both the view and the stored
            // value end false.
            activity.findViewById(rows[i][0]).performClick();
            assertFalse(keys[i], sw.isChecked() || prefs.getBoolean(keys[i]));
        }
    }

    @Test
    public void switchTapAfterCountdownPickIsStored() {
        activity.findViewById(R.id.setting_countdown_container).performClick();
        // Picks countdown entry 2 before a switch tap, so the row listeners must keep storing
        // after a dialog has closed.
        shadowOf(AppStart.dialog()).clickOnItem(2);
        activity.findViewById(R.id.setting_audio_sw).performClick();
        assertTrue(prefs.getBoolean("setting_audio_record"));
    }

    /**
     * row is the clickable container, text the TextView showing the value, key the preference,
     * array the entries, preselected the position expected on open and index the item to click.
     */
    private void pick(int row, int text, String key, int array, int preselected, int index) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = AppStart.dialog();
        assertEquals(preselected, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(index);
        String entry = activity.getResources().getStringArray(array)[index];
        assertEquals(entry, prefs.getString(key));
        assertEquals(entry, ((TextView) activity.findViewById(text)).getText().toString());
        // Choosing an item must also dismiss the dialog.
        assertFalse(dialog.isShowing());
    }
}
