/*
 * Robolectric tests that reach the app's screens the way a user does, through clicks on views
 * found in each window, back presses, touches and sticky EventBus events, and then check what was
 * started, stored and shown. AsyncTask work runs on one single-thread executor; settle alternates
 * waiting for that executor with idling the main looper, so results that background work posts
 * back are in place before assertions run. Each activity opened through start is recorded and
 * closed in tearDown, together with the executor and the sticky events. Helpers create the files
 * the screens list: PNGs with set timestamps, and zero-filled videos whose duration and size come
 * from the retriever and media player shadows.
 */
package com.obtedor.screenrecorder.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.dialogs.PreviewDialog;
import com.obtedor.screenrecorder.dialogs.RateStarDialog;
import com.obtedor.screenrecorder.floatingview.ChatHeadService;
import com.obtedor.screenrecorder.model.IResnpondCapture;
import com.obtedor.screenrecorder.model.event.EventRequestCaptureScreen;
import com.obtedor.screenrecorder.model.event.EventStatusRecorder;
import com.obtedor.screenrecorder.model.recoder.RecorderScreen;
import com.obtedor.screenrecorder.utils.MyConstants;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;
import com.obtedor.screenrecorder.view.ItemImage;
import com.obtedor.screenrecorder.view.VideoControllerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's screens (rate dialog, exit screen, first run, screenshot viewer, player, the
 * after-recording preview) reached as the app reaches them, and the request and controller rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * These are the four permissions the app asks for at request code 80; the permission test
     * asserts this exact order, and returningUser grants them all up front.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests set flags such as first_open and later read back is_rated through this object, so
     * they rely on it seeing the values the app writes.
     */
    private final SharedPreferenceUtils prefs = new SharedPreferenceUtils(app);
    /**
     * With a single thread, tasks run in the order they are submitted, so waiting for an empty
     * task means every earlier task has finished.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void setUp() {
        // The app's AsyncTasks go to background instead of Robolectric's paused default, so settle
        // can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // Closes every activity that start opened, so no activity outlives its test.
        for (ActivityController<?> controller : activities) {
            controller.close();
        }
        // shutdownNow interrupts any task still running, so a stuck task cannot outlive the test.
        background.shutdownNow();
        // Sticky events stay on the default bus across tests; removing them keeps a stop status or
        // a capture request from replaying into the next test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void drawerAndTitleBarRateOpenRateStarDialogAndFiveStarsStoreRated() {
        MainActivity main = returningUser(null);
        click(main.getWindow(), R.id.iv_rate);
        Dialog fromTitle = ShadowDialog.getLatestDialog();
        assertTrue(fromTitle instanceof RateStarDialog && fromTitle.isShowing());
        click(fromTitle.getWindow(), R.id.btExit);
        assertFalse(fromTitle.isShowing());

        ((NavigationView) main.findViewById(R.id.nav_view_slide)).getMenu().performIdentifierAction(R.id.nav_rate, 0);
        Dialog fromDrawer = ShadowDialog.getLatestDialog();
        assertTrue(fromDrawer instanceof RateStarDialog && fromDrawer.isShowing());
        assertFalse(prefs.getBoolean("is_rated"));
        // The test picks five stars and then presses rate: the store page must open, is_rated must
        // become true and the dialog must close.
        click(fromDrawer.getWindow(), R.id.iv_star_5, R.id.btRate);
        assertEquals(main.getString(R.string.store_link, app.getPackageName()), started(Intent.ACTION_VIEW).getDataString());
        assertTrue(prefs.getBoolean("is_rated"));
        assertFalse(fromDrawer.isShowing());
    }

    @Test
    public void rateDialogWantsAStarSendsFeedbackMailAndStaysAwayOnceRated() {
        MainActivity main = returningUser(null);
        RateStarDialog dialog = new RateStarDialog(main);
        // With no star chosen, pressing rate must neither close the dialog nor mark the app as
        // rated.
        click(dialog.getWindow(), R.id.btRate);
        assertTrue(dialog.isShowing());
        assertFalse(prefs.getBoolean("is_rated"));

        // Two stars turn the button into the feedback action; pressing it must start a chooser
        // that wraps an ACTION_SENDTO mail.
        click(dialog.getWindow(), R.id.iv_star_2);
        assertEquals(main.getString(R.string.rta_dialog_feedback_title), text(dialog.findViewById(R.id.btRate)));
        click(dialog.getWindow(), R.id.btRate);
        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{MyConstants.ATT_EMAIL}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(prefs.getBoolean("is_rated"));
        assertFalse(dialog.isShowing());

        // Once is_rated is set, the one-argument constructor leaves the dialog hidden, while
        // passing true shows it anyway.
        assertFalse(new RateStarDialog(main).isShowing());
        assertTrue(new RateStarDialog(main, true).isShowing());
    }

    @Test
    public void backTwiceOnHomeOpensGoodbyeAndOnceOnlyShowsHint() {
        MainActivity main = returningUser(null);
        main.onBackPressed();
        // settle lets the snackbar appear before its text is read.
        settle();
        assertEquals(main.getString(R.string.press_again_exit), text(main.findViewById(com.google.android.material.R.id.snackbar_text)));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A second press after the 2.1 s window only shows the hint again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        main.onBackPressed();
        assertNull(shadowOf(app).getNextStartedActivity());

        // This press comes right after the previous one, inside the 2.1 s window, so it counts as
        // the second press and leaves for the goodbye screen.
        main.onBackPressed();
        Intent goodbye = shadowOf(app).getNextStartedActivity();
        assertEquals(GoodbyeActivity.class.getName(), goodbye.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(main.getString(R.string.goodbye_message),
                text(start(Robolectric.buildActivity(GoodbyeActivity.class, goodbye)).findViewById(R.id.tvGoodbye)));
    }

    @Test
    public void firstRunWritesDefaultsStoresFirstOpenAndStartsChatHead() {
        // Permissions are granted but first_open is unset, so MainActivity takes its first-run
        // path.
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        assertEquals(main.getString(R.string.video_res_720), prefs.getString("setting_video_res"));
        assertEquals(main.getString(R.string.countdown_3s), prefs.getString("setting_countdown"));
        assertNull(shadowOf(app).getNextStartedService());

        ShadowActivity.IntentForResult overlay = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.intent.getDataString());
        // Cancelling the overlay settings screen must still finish first run: first_open is
        // stored, the chat head service starts with action_show_menu and the settings tab is
        // selected.
        shadowOf(main).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertTrue(prefs.getBoolean("first_open"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ChatHeadService.class.getName(), service.getComponent().getClassName());
        assertEquals("action_show_menu", service.getAction());
        assertEquals(R.id.navigation_settings, tabs(main).getSelectedItemId());
    }

    @Test
    public void permissionAndCaptureRequestsReportTheirResults() {
        // first_open is set but no permission is granted, so MainActivity must ask for all four on
        // start.
        prefs.putBoolean("first_open", true);
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(80, asked.requestCode);
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
        int d = PackageManager.PERMISSION_DENIED;
        // With all four denied, a toast must report the error and no service may start.
        main.onRequestPermissionsResult(80, asked.requestedPermissions, new int[]{d, d, d, d});
        assertEquals(main.getString(R.string.authorized_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(PERMISSIONS);
        // new int[4] holds four zeros, which is PERMISSION_GRANTED, and the permissions are now
        // really granted, so the chat head service must start.
        main.onRequestPermissionsResult(80, asked.requestedPermissions, new int[4]);
        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The capture consent comes back as code 82 with its data; ActivityRequestPermission has
        // no MediaProjectionManager to pass.
        final Intent[] answer = new Intent[1];
        Intent consent = new Intent("consent");
        // The listener keeps data only when ok is true and location comes back as 131, so
        // answer[0] is non-null only if both values pass through.
        EventBus.getDefault().postSticky(new EventRequestCaptureScreen(consent, 131, new IResnpondCapture() {
            @Override
            public void onRespontCapture(boolean ok, int location, Intent data) {
                answer[0] = ok && location == 131 ? data : null;
            }
        }));
        ActivityRequestPermission request = start(Robolectric.buildActivity(ActivityRequestPermission.class));
        ShadowActivity.IntentForResult asking = shadowOf(request).getNextStartedActivityForResult();
        assertEquals("consent", asking.intent.getAction());
        Intent data = new Intent("projection");
        // RESULT_OK with the projection data must reach the listener unchanged, and the request
        // screen must finish.
        shadowOf(request).receiveResult(asking.intent, Activity.RESULT_OK, data);
        assertEquals(data, answer[0]);
        assertTrue(request.isFinishing());
    }

    @Test
    public void screenshotOpensInViewerAndDeleteRemovesFileAndGridRow() throws IOException {
        String shots = SharedPreferenceUtils.getFolder(app, SharedPreferenceUtils.TYPE_FOLDER_CAPTURE);
        // The two timestamps are 1000 ms apart, so the grid puts newer at position 0 and older at
        // position 1.
        File older = png(shots + "Screenshot_1.png", 1_600_000_000_000L);
        File newer = png(shots + "Screenshot_2.png", 1_600_000_001_000L);
        MainActivity main = returningUser(null);
        tabs(main).setSelectedItemId(R.id.navigation_screenshot);
        settle();
        GridView grid = main.findViewById(R.id.gridViewLibraryImage);
        assertEquals(2, grid.getAdapter().getCount());
        // Clicking position 1 opens the older file; the view argument is null because no row view
        // is needed to fire the listener.
        grid.performItemClick(null, 1, 1);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(older.getPath(), open.getData().getPath());

        ViewImageActivity viewer = start(Robolectric.buildActivity(ViewImageActivity.class, open));
        click(viewer.getWindow(), R.id.btnDeleteViewImage);
        // The delete is confirmed in the alert, and the file, the viewer and the grid that is
        // still open must all reflect it.
        confirm();
        assertFalse(older.exists());
        assertTrue(viewer.isFinishing());
        // The grid in MainActivity must drop the deleted row without being opened again.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(newer.getPath(), ((ItemImage) grid.getAdapter().getItem(0)).getPathImage());

        // From the screenshot notification: no grid event, share and delete still work.
        Intent fromNotification = new Intent(app, ViewImageActivity.class).setAction("view_image")
                .setData(Uri.parse(newer.getPath()));
        ViewImageActivity notified = start(Robolectric.buildActivity(ViewImageActivity.class, fromNotification));
        click(notified.getWindow(), R.id.btnShareViewImage);
        // Share starts a chooser for result; its EXTRA_INTENT holds the ACTION_SEND whose stream
        // must point to newer.
        Intent share = shadowOf(notified).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(newer.getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        click(notified.getWindow(), R.id.btnDeleteViewImage);
        confirm();
        assertFalse(newer.exists());
        assertTrue(notified.isFinishing());
        // The count stays 1: a delete opened from the notification removes the file but leaves the
        // grid's row.
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void playerShowsVideoNameAndDeleteRemovesFile() throws IOException {
        String path = video("Recorder_1.mp4");
        MainActivity main = returningUser(null);
        RecyclerView list = main.findViewById(R.id.rcvAllVideo);
        // Clicking the first row must start the player with the file path as the intent's action,
        // not its data.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(path, play.getAction());

        ActivityPlayVideo player = start(Robolectric.buildActivity(ActivityPlayVideo.class, play));
        assertEquals("Recorder_1.mp4", text(player.findViewById(R.id.tvVideoName)));
        // 64x48 fitted into its container keeps 4:3.
        View box = player.findViewById(R.id.videoSurfaceContainerVideoView);
        ViewGroup.LayoutParams surface = player.findViewById(R.id.mVideoView).getLayoutParams();
        assertEquals(box.getWidth(), surface.width);
        // The surface keeps the video's 64x48 ratio at the box's full width: height = width * 48 /
        // 64 = width * 3 / 4, so a 720 px width gives 540.
        assertEquals(box.getWidth() * 3 / 4, surface.height);

        // Playing hides the controller; a tap on the picture brings it back, a second hides it,
        // and a tap beside the picture still toggles it.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.mVideoView)).getFakeSurfaceHolder();
        // No real surface is ever created here, so each registered callback is invoked by hand;
        // afterwards the controller must be hidden.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        settle();
        // controller is a private field of the player and is read by reflection.
        VideoControllerView controller = ReflectionHelpers.getField(player, "controller");
        assertEquals(View.GONE, controller.getVisibility());
        int[] at = new int[2];
        // Tap positions are in window coordinates, so the box's position in the window is added to
        // offsets inside the box.
        box.getLocationInWindow(at);
        tap(player, at[0] + box.getWidth() / 2, at[1] + box.getHeight() / 2);
        assertEquals(View.VISIBLE, controller.getVisibility());
        tap(player, at[0] + box.getWidth() / 2, at[1] + box.getHeight() / 2);
        assertEquals(View.GONE, controller.getVisibility());
        // Assuming the surface is centred vertically in the box, its top edge lies at (box height
        // - surface height) / 2; 2 px above that is inside the box but beside the picture.
        tap(player, at[0] + box.getWidth() / 2, at[1] + (box.getHeight() - surface.height) / 2 - 2);
        assertEquals(View.VISIBLE, controller.getVisibility());

        click(player.getWindow(), R.id.btnDeleteViewVideo);
        confirm();
        // The confirmed delete must remove the file, finish the player and empty the Videos list
        // in MainActivity.
        assertFalse(new File(path).exists());
        assertTrue(player.isFinishing());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void previewAfterRecordingShowsThumbnailRatesEditsAndDeletes() throws IOException {
        String path = video("Recorder_2.mp4");
        // Registers a 64x48 frame at 1,000,000 microseconds (1 s), so the retriever has a bitmap
        // to give for this path.
        ShadowMediaMetadataRetriever.addFrame(path, 1_000_000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // The service is created and started with action_show_menu, so it is running when
        // stopRecording posts the stop status.
        ServiceController<ChatHeadService> service = Robolectric.buildService(ChatHeadService.class,
                new Intent().setAction("action_show_menu")).create().startCommand(0, 1);
        try {
            PreviewDialog preview = stopRecording(path);
            ImageView thumbnail = preview.findViewById(R.id.imgThumnailDialog);
            // The thumbnail loads in the background, so up to 50 settle rounds are allowed before
            // it must be set.
            for (int i = 0; i < 50 && thumbnail.getDrawable() == null; i++) {
                settle();
            }
            assertNotNull(thumbnail.getDrawable());
            // Four stars count as a high rating here: the store page must open, is_rated must be
            // stored and the rating row must be hidden.
            click(preview.getWindow(), R.id.iv_star_4, R.id.btRate);
            assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                    started(Intent.ACTION_VIEW).getDataString());
            assertTrue(prefs.getBoolean("is_rated"));
            assertEquals(View.GONE, preview.findViewById(R.id.rate_container).getVisibility());

            // Fewer stars without Messenger installed: the mail names its recipient as a String[].
            prefs.putBoolean("is_rated", false);
            preview = stopRecording(path);
            // With checkActivities on, startActivity throws if no activity resolves the intent, so
            // a chooser ResolveInfo is registered first; the check is turned off again right after
            // the click.
            shadowOf(app).checkActivities(true);
            ResolveInfo chooser = new ResolveInfo();
            chooser.activityInfo = new ActivityInfo();
            chooser.activityInfo.packageName = "android";
            chooser.isDefault = true;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
            click(preview.getWindow(), R.id.iv_star_2, R.id.btRate);
            shadowOf(app).checkActivities(false);
            Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
            // The recipient must arrive as a String array, the type EXTRA_EMAIL is read as.
            assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

            // Edit must close the preview and start MainActivity with TYPE_EDIT_FM as its action;
            // opening that intent must land on the home tab with the videos title.
            click(preview.getWindow(), R.id.btnEditPreview);
            assertFalse(preview.isShowing());
            Intent edit = started(MainActivity.TYPE_EDIT_FM);
            MainActivity main = returningUser(edit);
            assertEquals(R.id.navigation_home, tabs(main).getSelectedItemId());
            assertEquals(main.getString(R.string.videos), text(main.findViewById(R.id.tvTitle)));

            preview = stopRecording(path);
            click(preview.getWindow(), R.id.btnDeletePreview);
            confirm();
            assertFalse(new File(path).exists());
            assertFalse(preview.isShowing());
        } finally {
            // Runs in finally, so the service is destroyed even when an assertion fails.
            service.destroy();
        }
    }

    @Test
    public void controllerAsksPlayerOnlyWhilePlayingAndSeeksWhereTheUserDrags() {
        // Index 0 is the playing flag, 1 counts duration and position queries, 2 holds the last
        // seek position and 3 counts exit calls.
        final int[] state = {0, 0, 0, 0};  // playing, position asked, seekTo, exit
        VideoControllerView.MediaPlayerControlListener player = new VideoControllerView.MediaPlayerControlListener() {
            public void start() { state[0] = 1; }
            public void pause() { state[0] = 0; }
            public int getDuration() { state[1]++; return 2000; }
            public int getCurrentPosition() { state[1]++; return 1000; }
            public void seekTo(int pos) { state[2] = pos; }
            public boolean isPlaying() { return state[0] == 1; }
            public int getBufferPercentage() { return 0; }
            public boolean isComplete() { return false; }
            public void exit() { state[3]++; }
        };
        Activity activity = start(Robolectric.buildActivity(Activity.class));
        FrameLayout anchor = new FrameLayout(activity);
        activity.setContentView(anchor);
        VideoControllerView controller = new VideoControllerView.Builder(activity, player).canSeekVideo(true)
                .pauseIcon(R.drawable.bt_pause).playIcon(R.drawable.bt_play).build(anchor);
        controller.setTimeLengthVideo("00:02");
        settle();
        SeekBar seek = controller.findViewById(R.id.seekBarController);
        drag(seek);
        // Before any play mDuration is 0, so neither the periodic update nor the drag may ask for
        // duration or position or seek: the sum must stay 0.
        assertEquals(0, state[1] + state[2]);

        ImageView play = controller.findViewById(R.id.btnPlayController);
        click(activity.getWindow(), R.id.btnPlayController);
        settle();
        assertEquals(1, state[0]);
        assertEquals(R.drawable.bt_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // After start the player reports a duration of 2000 and a position of 1000, so progress is
        // 1000 * 1000 / 2000 = 500 and the text reads 00:01 of 00:02.
        assertEquals(500, seek.getProgress());
        assertEquals("00:01 / 00:02", text(controller.findViewById(R.id.tvTimeController)));
        drag(seek);
        // The arrow key moves the bar by 1000 / 20 = 50, from 500 to 550, so seekTo gets 2000 *
        // 550 / 1000 = 1100 ms.
        assertEquals(2000 * 550 / 1000, state[2]);

        controller.toggleControllerView();
        assertEquals(View.GONE, controller.getVisibility());
        controller.toggleControllerView();
        assertEquals(View.VISIBLE, controller.getVisibility());
        // Removing the controller detaches it from the window, which must call exit exactly once.
        anchor.removeView(controller);
        assertEquals(1, state[3]);
    }

    private static BottomNavigationView tabs(Activity activity) {
        return activity.findViewById(R.id.nav_view);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void click(Window window, int... ids) {
        for (int id : ids) {
            // Each id is looked up under the window's decor view, so a dialog's views are reached
            // through the dialog's own window.
            window.getDecorView().findViewById(id).performClick();
        }
    }

    private static void tap(Activity activity, int x, int y) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up go to the same point with a time of 0; each event is recycled once it
            // has been dispatched.
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** A user's step on the seek bar (the arrow key moves it by 1/20, as a drag would). */
    private static void drag(SeekBar seek) {
        // Sent straight to the bar, so the change arrives with fromUser true, as a user's drag
        // would.
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    private <T extends Activity> T start(ActivityController<T> controller) {
        // The controller is recorded before setup, so tearDown closes it even if setup throws
        // partway through.
        activities.add(controller);
        controller.setup();
        settle();
        return controller.get();
    }

    /** MainActivity as a returning user opens it: permissions and overlay granted, first run done. */
    private MainActivity returningUser(Intent intent) {
        shadowOf(app).grantPermissions(PERMISSIONS);
        prefs.putBoolean("first_open", true);
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class, intent));
        // Clears what startup launched, so later getNextStarted calls see only what the test
        // itself triggers.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
        return main;
    }

    /** Ends a recording of path in ChatHeadService, which opens the preview dialog. */
    private PreviewDialog stopRecording(String path) {
        // filePath is static and shared across tests; it is set before the stop status is posted
        // so the preview is about this file.
        RecorderScreen.filePath = path;
        // Posted sticky, so a subscriber that registers after the post still receives it; tearDown
        // removes it.
        EventBus.getDefault().postSticky(new EventStatusRecorder(EventStatusRecorder.STATUS_STOP));
        settle();
        return (PreviewDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs queued background work and the main-thread messages it posts, a few rounds deep. */
    private void settle() {
        // Six rounds cover chains in which background work posts to the main thread, which then
        // queues more background work.
        for (int i = 0; i < 6; i++) {
            try {
                // Because the executor has a single thread, get on this empty task returns only
                // after every earlier task has run.
                background.submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).get();
                Thread.sleep(20);
            } catch (Exception e) {
                // Wraps interruption or task failure so the test fails at once instead of settling
                // silently.
                throw new AssertionError(e);
            }
            // Moves the main looper's clock 100 ms per round and runs every message due by then,
            // delayed ones included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * A recording the Videos tab lists (over 100 KB) whose size and length the shadow retriever
     * reports; nothing decodes its bytes.
     */
    private String video(String name) throws IOException {
        String path = SharedPreferenceUtils.getFolder(app, SharedPreferenceUtils.TYPE_FOLDER_RECORDER) + name;
        try (FileOutputStream out = new FileOutputStream(path)) {
            // 150,000 zero bytes put the file over the 100 KB the Videos tab requires before it
            // lists a file.
            out.write(new byte[150_000]);
        }
        // The retriever reports a length of 2000 ms and a 64x48 frame size for this path, which
        // the list and the player read.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        // The media player gets the same 2000 ms duration and a preparation delay of 0, so
        // preparing this source completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        return path;
    }

    /** Pops started activities up to the first with this action. */
    private Intent started(String action) {
        // Each intent the loop inspects is consumed, so those started before the match are
        // dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    private static File png(String path, long time) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File file = new File(path);
        // The time is in milliseconds since the epoch; it fixes each file's place when files are
        // ordered by their timestamps.
        file.setLastModified(time);
        return file;
    }
}
