/*
 * Test helper that boots MainActivity under Robolectric with storage, audio and camera permissions
 * and overlay rights granted and a preference flag set, and routes AsyncTask work to one real
 * background thread. Tests call start first, drive the UI through tab, action and confirm, each of
 * which ends in settle so background results reach the screen, and call stop in teardown. The
 * executor and controller are static and a later start replaces them. stop shuts the executor down
 * and clears sticky EventBus events.
 */
package com.obtedor.screenrecorder.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.activities.MainActivity;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts MainActivity as a returning user meets it (permissions and overlay granted, first run
 * done), runs the app's AsyncTasks on one real background thread and lets them finish.
 */
final class AppStart {
    /**
     * Single-thread executor that replaces the AsyncTask executor; because it runs tasks in order,
     * a task submitted later completes only after all earlier ones.
     */
    private static ExecutorService background;
    /**
     * Controller from the last start, which stop uses to finish the activity's lifecycle.
     */
    private static ActivityController<MainActivity> controller;

    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        // Stored before the activity is built, so the value is already there when MainActivity
        // sets up.
        new SharedPreferenceUtils(app).putBoolean("first_open", true);
        background = Executors.newSingleThreadExecutor();
        // Must be set before the activity is built, so tasks started while the activity is created
        // already run on this thread.
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Runs queued background tasks and the main-thread messages they post, a few rounds deep. */
    static void settle() {
        // Each round drains the background thread, then runs main-thread messages across 100 ms of
        // fake clock; a scan whose posted result starts another scan needs two rounds, and eight
        // rounds allow chains that deep.
        for (int i = 0; i < 8; i++) {
            scanned();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits for the background tasks queued so far, leaving their main-thread results queued. */
    static void scanned() {
        try {
            // The empty task queues behind every earlier task on the single thread, so get returns
            // once those are done.
            background.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (Exception e) {
            // Interruption or a task failure fails the test instead of passing silently.
            throw new AssertionError(e);
        }
    }

    static void stop() {
        // Ends the activity lifecycle in order; shutdownNow then interrupts a running task and
        // drops queued ones.
        controller.pause().stop().destroy();
        background.shutdownNow();
        // Sticky events outlive a test in the default EventBus and would reach the next test's
        // subscribers.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Taps a bottom-navigation tab. */
    static void tab(MainActivity activity, int itemId) {
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        // Finds the menu index by id and clicks the item view at the same index in the
        // navigation's first child, relying on those views being in menu order.
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if (nav.getMenu().getItem(i).getItemId() == itemId) {
                ((ViewGroup) nav.getChildAt(0)).getChildAt(i).performClick();
            }
        }
        settle();
    }

    /** Taps an action-mode button. */
    static void action(MainActivity activity, int itemId) {
        // Searched from the decor view, which holds the action-mode bar as well as the content.
        activity.getWindow().getDecorView().findViewById(itemId).performClick();
        settle();
    }

    static AlertDialog dialog() {
        // Robolectric's most recently shown alert dialog, or null if none was shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static boolean shown(View view) {
        // INVISIBLE and GONE both count as not shown.
        return view.getVisibility() == View.VISIBLE;
    }
}
