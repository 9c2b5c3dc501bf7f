/*
 * Tests ChatHeadService, the floating bubble service, under Robolectric by starting it with action
 * intents, touching the views it adds to the shadow WindowManager and sending later commands
 * through the same ServiceController. The test registers itself on the default EventBus and
 * collects the start, reload and capture events the service posts into a synchronized list. Where
 * a recorder would answer, it posts sticky EventStatusRecorder events itself. Most steps idle the
 * main looper by 500 ms of virtual time, while waitFor polls the event list as background threads
 * run. tearDown resets the static recording state and sticky events so each test starts fresh.
 */
package com.obtedor.screenrecorder.floatingview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.activities.ActivityRequestPermission;
import com.obtedor.screenrecorder.activities.MainActivity;
import com.obtedor.screenrecorder.dialogs.PreviewDialog;
import com.obtedor.screenrecorder.model.CameraPreView;
import com.obtedor.screenrecorder.model.event.EventCaptureWhenRecoder;
import com.obtedor.screenrecorder.model.event.EventReloadFile;
import com.obtedor.screenrecorder.model.event.EventStartRecorder;
import com.obtedor.screenrecorder.model.event.EventStatusRecorder;
import com.obtedor.screenrecorder.model.event.EventStopRecorder;
import com.obtedor.screenrecorder.model.recoder.RecorderScreen;
import com.obtedor.screenrecorder.service.ServiceHandlingCapture;
import com.obtedor.screenrecorder.service.ServiceRecorder;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;
import com.obtedor.screenrecorder.widget.ViewCamera;
import com.obtedor.screenrecorder.widget.ViewCountTime;
import com.obtedor.screenrecorder.widget.ViewHomeWidget;
import com.obtedor.screenrecorder.widget.ViewMenuBase;
import com.obtedor.screenrecorder.widget.ViewMenuFourTop;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * ChatHeadService as the app starts it (overlay allowed, permissions granted): the bubble and its
 * menu, the trash, recording with its notification, screenshots, the face cam and the shake stop.
 * ServiceRecorder, RecorderScreen and CaptureScreen need a MediaProjection, which the JVM lacks, so
 * the tests answer in their place with the events they post.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferenceUtils prefs = new SharedPreferenceUtils(app);
    /**
     * Synchronized because the subscribers can be called from background threads while waitFor
     * reads the list on the test thread.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by start; command reuses it and tearDown destroys it, so every test calls start,
     * directly or through a helper, before it ends.
     */
    private ServiceController<ChatHeadService> controller;
    /**
     * Only set by tests that build ServiceRecorder, hence the null check in tearDown.
     */
    private ServiceController<ServiceRecorder> recorder;

    @Before
    public void setUp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the first test's storage root for the whole run: forget it.
        Field providerRoots = FileProvider.class.getDeclaredField("sCache");
        providerRoots.setAccessible(true);
        ((Map<?, ?>) providerRoots.get(null)).clear();
        // Camera and storage are granted here; RECORD_AUDIO is left out so
        // grantAudioThroughTheRelay can grant it later.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // With the countdown off, the record button goes straight to recording without a countdown
        // view.
        prefs.putString("setting_countdown", "Off");
        // the recorder settings the first start writes
        prefs.putString("setting_video_res", app.getString(R.string.video_res_720));
        prefs.putString("setting_quality", app.getString(R.string.auto));
        prefs.putString("setting_fps", app.getString(R.string.auto));
        // Registration makes the @Subscribe methods below receive events; it is undone in
        // tearDown.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Runs pending main-thread work before the static state is reset under it.
        idle();
        // The service's state is static: 151 also ends its timer threads.
        ReflectionHelpers.setStaticField(ChatHeadService.class, "statusRecoder", 151);
        RecorderScreen.recording = false;
        RecorderScreen.setIntentData(null);
        ReflectionHelpers.setStaticField(ServiceRecorder.class, "recorderScreen", null);
        if (recorder != null) {
            recorder.destroy();
        }
        controller.destroy();
        EventBus.getDefault().unregister(this);
        // Sticky events are kept by the bus across tests and would otherwise be replayed to the
        // next test's subscribers.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Subscribe
    public void onStart(EventStartRecorder event) {
        events.add(event);
    }

    @Subscribe
    public void onReload(EventReloadFile event) {
        // Only the media type is kept, as an Integer, which is what waitFor(Integer.class, ...)
        // looks for.
        events.add(event.getTypeMedia());
    }

    @Subscribe
    public void onCapture(EventCaptureWhenRecoder event) {
        events.add(event);
    }

    @Test
    public void showMenuAddsBubbleAndForegroundNotificationAndOpensMenu() {
        ChatHeadService service = start(ChatHeadService.ACTION_SHOW_MENU);
        assertTrue(bubble().isAttachedToWindow());
        assertEquals(R.layout.custom_notification_small,
                shadowOf(service).getLastForegroundNotification().contentView.getLayoutId());
        assertNotNull(menu());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void tapOnBubbleOpensAndClosesMenu() {
        start(null);
        assertNull(menu());
        tap();
        assertNotNull(menu());
        tap();
        assertNull(menu());
        assertTrue(bubble().isAttachedToWindow());
    }

    @Test
    public void dragSnapsToSideEdgeAndDropOnTrashStopsService() {
        ChatHeadService service = start(null);
        FloatingView bubble = bubble();
        WindowManager.LayoutParams params = bubble.getWindowLayoutParams();
        touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
        touch(bubble, MotionEvent.ACTION_MOVE, 50, 200);
        touch(bubble, MotionEvent.ACTION_UP, 50, 200);
        idle();
        assertEquals(0, params.x);
        assertEquals(200, params.y);
        assertNull(trash());

        // The second drag starts from the snapped position, so the move offsets below are worked
        // out relative to it.
        int startX = params.x;
        int startY = params.y;
        touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
        touch(bubble, MotionEvent.ACTION_MOVE, 50, 0);
        // The trash window appears as soon as a drag moves, shown first with the fixed icon.
        ImageView trash = trash();
        assertEquals(R.drawable.ic_trash_fixed, shadowOf(trash.getDrawable()).getCreatedFromResId());
        WindowManager.LayoutParams trashParams = (WindowManager.LayoutParams) trash.getLayoutParams();
        // A move delta from the down point (0, 0) of trash position minus start position places
        // the bubble's window on the trash.
        touch(bubble, MotionEvent.ACTION_MOVE, trashParams.x - startX, trashParams.y - startY);
        assertEquals(R.drawable.ic_trash_action, shadowOf(trash.getDrawable()).getCreatedFromResId());
        touch(bubble, MotionEvent.ACTION_UP, trashParams.x - startX, trashParams.y - startY);
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(bubble.isAttachedToWindow());
        assertNull(trash());
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void idleBubbleFadesPastTheSideEdgeByTwelveDp() {
        start(null);
        FloatingView bubble = bubble();
        touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
        touch(bubble, MotionEvent.ACTION_MOVE, 50, 200);
        touch(bubble, MotionEvent.ACTION_UP, 50, 200);
        // 2500 ms of looper time lets the bubble's delayed idle move run after release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // 12 dp at 120 dpi is 9 px.
        assertEquals(-9, bubble.getWindowLayoutParams().x);
    }

    @Test
    public void recordButtonCountsDownThenStartsRecordingAndTimer() throws Exception {
        prefs.putString("setting_countdown", "3s");
        ChatHeadService service = start(ChatHeadService.ACTION_SHOW_MENU);
        FloatingView bubble = bubble();
        menu().btnRecord.performClick();
        idle();
        // The record button starts ServiceRecorder with the action string "False" here.
        assertEquals("False", shadowOf(app).getNextStartedService().getAction());
        // RecorderScreen's answer once it has a projection
        EventBus.getDefault().postSticky(new EventStatusRecorder(160, false));
        idle();
        ViewCountTime countTime = find(ViewCountTime.class);
        assertTrue(countTime.isAttachedToWindow());
        TextView count = countTime.findViewById(R.id.tvCountTime);
        // The countdown's own thread posts its first number as soon as it runs.
        for (int i = 0; i < 20 && count.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("3", count.getText().toString());
        assertFalse(bubble.isAttachedToWindow());
        // No EventStartRecorder yet: the start is posted only after the countdown.
        assertTrue(events.isEmpty());

        // Allows 5 s for the countdown thread to post the start event.
        assertTrue(waitFor(EventStartRecorder.class, 5000).isStart());
        assertFalse(countTime.isAttachedToWindow());
        assertTrue(bubble.isAttachedToWindow());
        assertEquals(View.VISIBLE, home().tvTimeValue.getVisibility());
        assertTrue(home().tvTimeValue.getText().toString().matches("00:0\\d"));
        assertEquals("Pause", pauseLabel(service));
    }

    @Test
    public void pauseAndResumeFromNotificationKeepRecordingButtonsAndStartNewSegment() {
        ChatHeadService service = startRecording();
        // the countdown is off: the timer starts at once
        assertTrue(home().tvTimeValue.getText().toString().matches("00:0\\d"));

        command(ChatHeadService.ACTION_PAUSE);
        assertEquals("Resume", pauseLabel(service));
        assertEquals(152, EventBus.getDefault().getStickyEvent(EventStopRecorder.class).getType());

        command(ChatHeadService.ACTION_PLAY);
        assertEquals("Pause", pauseLabel(service));
        assertEquals("True", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void stopAfterPauseMergesThisRecordingsSegmentsAndOpensPreview() throws Exception {
        // An earlier recording stopped while paused: its one segment is previewed as it is.
        File earlier = new File(SharedPreferenceUtils.getFolder(app, 161), "earlier.mp4");
        assertTrue(copyVideo("b.mp4").renameTo(earlier));
        RecorderScreen.filePath = earlier.getPath();
        startRecording();
        command(ChatHeadService.ACTION_PAUSE);
        // RecorderScreen's answer once the paused segment is saved; the stop then finds no recorder
        EventBus.getDefault().postSticky(new EventStatusRecorder(162, true));
        command(ChatHeadService.ACTION_STOP);
        EventBus.getDefault().postSticky(new EventStatusRecorder(161, false));
        idle();
        // Cleared so waitFor below only sees the reload from the second recording.
        events.clear();

        File first = copyVideo("a.mp4");
        File second = copyVideo("b.mp4");
        RecorderScreen.filePath = first.getPath();
        EventBus.getDefault().postSticky(new EventStatusRecorder(160, false));
        idle();
        command(ChatHeadService.ACTION_PAUSE);
        // The new path stands for the segment recorded after resuming, so the merge sees two
        // different files.
        RecorderScreen.filePath = second.getPath();
        command(ChatHeadService.ACTION_PLAY);
        EventBus.getDefault().postSticky(new EventStatusRecorder(160, true));
        idle();

        command(ChatHeadService.ACTION_STOP);
        assertEquals(151, EventBus.getDefault().getStickyEvent(EventStopRecorder.class).getType());
        // ServiceRecorder's answer once the recorder has stopped
        EventBus.getDefault().postSticky(new EventStatusRecorder(161, false));
        // Up to 10 s is allowed for the merge to run and post its reload event.
        assertEquals(EventReloadFile.TYPE_VIDEO, (int) waitFor(Integer.class, 10000));

        PreviewDialog preview = (PreviewDialog) ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        assertFalse(first.exists());
        assertFalse(second.exists());
        // The earlier file must survive the merge; deleting it also leaves only the merged output
        // in the folder for the count below.
        assertTrue(earlier.delete());
        File[] merged = first.getParentFile().listFiles();
        assertEquals(1, merged.length);
        List<Track> tracks = MovieCreator.build(merged[0].getPath()).getTracks();
        Track track = tracks.get(0);
        // 5.0 s is checked as the two segments' lengths together, with 0.15 s of slack.
        assertEquals(5.0, (double) track.getDuration() / track.getTrackMetaData().getTimescale(), 0.15);
        for (Track t : tracks) {
            t.close();
        }
    }

    @Test
    public void grantedPermissionLeavesTheCaptureConsentToTheRelayRecorderStarts() {
        ActivityController<ActivityRequestPermission> asking = grantAudioThroughTheRelay();
        ActivityController<ActivityRequestPermission> capturing = Robolectric.buildActivity(
                ActivityRequestPermission.class, shadowOf(app).getNextStartedActivity()).setup();
        assertNull(ReflectionHelpers.getField(asking.get(), "intentCapture"));
        assertTrue(asking.get().isFinishing());

        Intent consent = shadowOf(capturing.get()).getNextStartedActivityForResult().intent;
        Intent data = new Intent("projection");
        shadowOf(capturing.get()).receiveResult(consent, Activity.RESULT_OK, data);
        assertEquals(data, ReflectionHelpers.getStaticField(RecorderScreen.class, "intentData"));
        assertTrue(capturing.get().isFinishing());
        // The stored consent is static, so it is cleared before other tests run.
        ReflectionHelpers.setStaticField(RecorderScreen.class, "intentData", null);
        asking.close();
        capturing.close();
    }

    @Test
    public void onAndroid6AGrantedPermissionGoesOnToTheCaptureConsent() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            grantAudioThroughTheRelay().close();
            assertEquals(ActivityRequestPermission.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // SDK_INT is static, so it is set back to VANILLA_ICE_CREAM in finally, even when the
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void newRecordingClosesTheShownAppOnlyWithTheKeepOpenSwitchOff() throws Exception {
        prefs.putBoolean("first_open", true);
        prefs.putBoolean("setting_dont_close_app", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecorderScreen.filePath = copyVideo("a.mp4").getPath();
        startRecording();
        assertFalse(main.get().isFinishing());
        command(ChatHeadService.ACTION_STOP);
        EventBus.getDefault().postSticky(new EventStatusRecorder(161, false));
        idle();

        prefs.putBoolean("setting_dont_close_app", false);
        EventBus.getDefault().postSticky(new EventStatusRecorder(160, false));
        idle();
        assertTrue(main.get().isFinishing());
        main.close();
    }

    @Test
    public void screenshotRaisesReloadAndNotificationWhoseDeleteRemovesFile() throws Exception {
        startRecording();
        home().performClick();
        idle();
        menu().btnCapture.performClick();
        assertEquals(View.GONE, home().getVisibility());
        EventCaptureWhenRecoder capture = waitFor(EventCaptureWhenRecoder.class, 2000);

        // RecorderScreen saves the PNG and answers on the main thread
        String path = SharedPreferenceUtils.getFileName(app, 160);
        // An 8 × 8 PNG is written so the delete action has a real file to remove.
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        capture.getSaveImageSuccess().success(true, path);
        idle();
        assertEquals(View.VISIBLE, home().getVisibility());
        assertTrue(events.contains(EventReloadFile.TYPE_IMAGE));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification popup = shadowOf(manager).getNotification(10);
        assertEquals(2, popup.actions.length);

        Intent delete = shadowOf(popup.actions[1].actionIntent).getSavedIntent();
        assertEquals(ServiceHandlingCapture.ACTION_DELETE, delete.getAction());
        // The pending intent is not fired by Robolectric, so its saved intent is fed to a new
        // ServiceHandlingCapture by hand.
        Robolectric.buildService(ServiceHandlingCapture.class, delete).create().startCommand(0, 1);
        idle();
        assertFalse(new File(path).exists());
        assertNull(shadowOf(manager).getNotification(10));
    }

    @Test
    public void cameraButtonAddsAndRemovesFaceCam() throws InterruptedException {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Two camera entries give the face cam cameras to open; the device also declares the
        // camera feature above.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        start(ChatHeadService.ACTION_SHOW_MENU);
        menu().btnEye.performClick();
        idle();
        ViewCamera faceCam = find(ViewCamera.class);
        assertTrue(faceCam.isAttachedToWindow());
        CameraPreView preview = (CameraPreView) ((ViewGroup) faceCam.findViewById(R.id.viewTextureCamera)).getChildAt(0);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake surface never fires its callbacks, so surfaceCreated is called on each one to
        // start the preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(faceCam, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        Thread hideThread = null;
        // The helper thread is found as a live thread whose class is nested in ViewCamera; with
        // several, the last one seen is kept.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == ViewCamera.class) {
                hideThread = thread;
            }
        }

        // The first tap closes the menu left open, and the second press of the eye button removes
        // the face cam.
        home().performClick();
        idle();
        menu().btnEye.performClick();
        idle();
        assertFalse(faceCam.isAttachedToWindow());
        assertTrue(shadowOf(camera).isReleased());
        hideThread.join(2000);
        assertFalse(hideThread.isAlive());
    }

    @Test
    public void shakeStopsRecordingWhenSettingIsOn() throws Exception {
        prefs.putBoolean("setting_shake_close", true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ChatHeadService service = startRecording();
        command(ChatHeadService.ACTION_PAUSE);
        command(ChatHeadService.ACTION_PLAY);
        // Removing the sticky stop event left by the pause lets the null check below show that
        // gravity alone posts none.
        EventBus.getDefault().removeStickyEvent(EventStopRecorder.class);
        EventBus.getDefault().postSticky(new EventStatusRecorder(160, true));
        idle();
        assertEquals(1, shadowOf(sensors).getListeners().size());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, SensorManager.GRAVITY_EARTH}).build());
        idle();
        assertNull(EventBus.getDefault().getStickyEvent(EventStopRecorder.class));

        // The vector (30, 20, 9.8) has magnitude √(900 + 400 + 96) ≈ 37.4 m/s², against the 9.8 of
        // the reading above.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{30f, 20f, 9.8f}).build());
        idle();
        assertEquals(151, EventBus.getDefault().getStickyEvent(EventStopRecorder.class).getType());
        assertEquals(R.layout.custom_notification_small,
                shadowOf(service).getLastForegroundNotification().contentView.getLayoutId());
        assertEquals(View.GONE, home().tvTimeValue.getVisibility());
        // ServiceRecorder's answer once the recorder has stopped
        RecorderScreen.filePath = copyVideo("a.mp4").getPath();
        EventBus.getDefault().postSticky(new EventStatusRecorder(161, false));
        idle();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void tapNearTheTopOfTheRightHalfOpensTheTopMenuUnderTheBubble() {
        start(null);
        WindowManager.LayoutParams params = bubble().getWindowLayoutParams();
        params.x = 170;
        params.y = 40;
        tap();
        ViewMenuBase menu = menu();
        assertTrue(menu instanceof ViewMenuFourTop);
        WindowManager.LayoutParams menuParams = (WindowManager.LayoutParams) menu.getLayoutParams();
        assertEquals(40, menuParams.y);
        // Centres compared: menu x plus half its width must equal bubble x plus half the home
        // view's width.
        assertEquals(170 + home().getWidth() / 2, menuParams.x + menu.getWidth() / 2);
    }

    @Test
    public void recordButtonRecordsTheScreenAtTheChosenResolution() throws Exception {
        prefs.putString("setting_video_res", "480p");
        RecorderScreen.setIntentData(consent());
        // The app targets Android 9, where a projection needs no callback before its displays.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        try {
            record();
            assertTrue(RecorderScreen.recording);
            ShadowMediaRecorder video = shadowOf((MediaRecorder) ReflectionHelpers.getStaticField(RecorderScreen.class, "mediaRecorder"));
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, video.getState());
            // the 320 x 470 px screen at 480 px across
            assertEquals(480, video.getVideoWidth());
            // 470 × 480 / 320 = 705: the height scales by the same factor as the width.
            assertEquals(705, video.getVideoHeight());
            DisplayMetrics metrics = new DisplayMetrics();
            ((VirtualDisplay) ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ServiceRecorder.class, "recorderScreen"),
                    "virtualDisplay")).getDisplay().getRealMetrics(metrics);
            assertEquals(480, metrics.widthPixels);
            assertEquals(705, metrics.heightPixels);
            assertEquals(app.getResources().getDisplayMetrics().densityDpi, metrics.densityDpi);
        } finally {
            // The override is global, so it is cleared even when an assertion fails.
            Compatibility.clearOverrides();
        }
    }

    @Test
    public void recordingWhoseDisplayCannotBeMadeNeverStartsTheRecorder() throws Exception {
        // Here a projection wants a callback before its displays, which the recorder never registers.
        RecorderScreen.setIntentData(consent());
        record();
        assertFalse(RecorderScreen.recording);
        ShadowMediaRecorder video = shadowOf((MediaRecorder) ReflectionHelpers.getStaticField(RecorderScreen.class, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, video.getState());
    }

    @Test
    public void recorderStartedWithoutAnActionAsksForTheCaptureConsent() {
        start(null);
        recorder = Robolectric.buildService(ServiceRecorder.class, new Intent(app, ServiceRecorder.class)).create().startCommand(0, 1);
        assertEquals(ActivityRequestPermission.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The bubble's record button through the real ServiceRecorder and RecorderScreen, with the
     * capture consent already given, until RecorderScreen has tried to start.
     */
    private void record() throws InterruptedException {
        start(ChatHeadService.ACTION_SHOW_MENU);
        menu().btnRecord.performClick();
        // Robolectric records started services without running them, so the intent the button sent
        // is used to build ServiceRecorder by hand.
        recorder = Robolectric.buildService(ServiceRecorder.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The start event is posted once RecorderScreen has tried to record, whether or not it
        // succeeded.
        waitFor(EventStartRecorder.class, 5000);
    }

    /**
     * The bubble's record button with audio on but not yet allowed, through the real
     * ServiceRecorder, until the permission relay reports the user's grant. Returns that relay.
     */
    private ActivityController<ActivityRequestPermission> grantAudioThroughTheRelay() {
        prefs.putBoolean("setting_audio_record", true);
        start(ChatHeadService.ACTION_SHOW_MENU);
        menu().btnRecord.performClick();
        recorder = Robolectric.buildService(ServiceRecorder.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ActivityController<ActivityRequestPermission> asking = Robolectric.buildActivity(
                ActivityRequestPermission.class, shadowOf(app).getNextStartedActivity()).setup();
        // The grant is made on the application shadow first; the callback is then given request
        // code 80 with empty result arrays.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        asking.get().onRequestPermissionsResult(80, new String[0], new int[0]);
        return asking;
    }

    /**
     * Consent data as the system returns it, whose projection does nothing.
     */
    private static Intent consent() {
        // Answers every projection call without doing anything: true for boolean methods, 0 for
        // int methods, null otherwise.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? (Object) 0 : null);
        Bundle extras = new Bundle();
        // queryLocalInterface returning the proxy lets the framework's interface lookup use it
        // in-process, with no IPC.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        });
        return new Intent().putExtras(extras);
    }

    /**
     * Builds a new controller each time and replaces the field; start id 1 marks the first
     * command.
     */
    private ChatHeadService start(String action) {
        controller = Robolectric.buildService(ChatHeadService.class,
                new Intent(app, ChatHeadService.class).setAction(action)).create().startCommand(0, 1);
        idle();
        return controller.get();
    }

    private void command(String action) {
        // Sends a later command to the same service instance, with start id 2.
        controller.withIntent(new Intent(app, ChatHeadService.class).setAction(action)).startCommand(0, 2);
        idle();
    }

    /**
     * The record button with the countdown off, answered as RecorderScreen does once it records.
     */
    private ChatHeadService startRecording() {
        // Plays RecorderScreen's part: posts the status 160 answer and sets the static recording
        // flag, since no real recorder runs.
        ChatHeadService service = start(ChatHeadService.ACTION_SHOW_MENU);
        menu().btnRecord.performClick();
        assertEquals("False", shadowOf(app).getNextStartedService().getAction());
        EventBus.getDefault().postSticky(new EventStatusRecorder(160, false));
        RecorderScreen.recording = true;
        idle();
        return service;
    }

    private static void idle() {
        // Advances 500 ms of virtual time, running main-thread tasks due within it, including
        // delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Waits for an event from a background thread, then lets the main thread catch up.
     */
    private <T> T waitFor(Class<T> type, long millis) throws InterruptedException {
        // Wall-clock deadline: background threads run in real time, so looper idling alone cannot
        // make them finish.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Object found = null;
            // Iterating a synchronized list needs its lock held by hand; the last matching event
            // wins.
            synchronized (events) {
                for (Object event : events) {
                    if (type.isInstance(event)) {
                        found = event;
                    }
                }
            }
            if (found != null) {
                // The extra sleep and idle let the main thread handle what follows the event
                // before the caller checks.
                Thread.sleep(100);
                idle();
                return type.cast(found);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Every view the app added through the WindowManager, in order of adding, read from the
     * shadow.
     */
    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static <T extends View> T find(Class<T> type) {
        for (View view : windows()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    private static FloatingView bubble() {
        return find(FloatingView.class);
    }

    private static ViewHomeWidget home() {
        return (ViewHomeWidget) bubble().getChildAt(0);
    }

    private static ViewMenuBase menu() {
        for (View view : windows()) {
            // Only an attached menu counts; null means no menu is open, which the tap tests rely
            // on.
            if (view instanceof ViewMenuBase && view.isAttachedToWindow()) {
                return (ViewMenuBase) view;
            }
        }
        return null;
    }

    private static ImageView trash() {
        for (View view : windows()) {
            // An exact class match, so ImageView subclasses among the windows are not taken for
            // the trash.
            if (view.getClass() == ImageView.class) {
                return (ImageView) view;
            }
        }
        return null;
    }

    private static void tap() {
        FloatingView bubble = bubble();
        // A down and up at the bubble's centre with no move in between.
        touch(bubble, MotionEvent.ACTION_DOWN, bubble.getWidth() / 2, bubble.getHeight() / 2);
        touch(bubble, MotionEvent.ACTION_UP, bubble.getWidth() / 2, bubble.getHeight() / 2);
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, and the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private String pauseLabel(ChatHeadService service) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The recording notification is posted under id 9083150; its RemoteViews are inflated to
        // read the pause label's text.
        Notification notification = shadowOf(manager).getNotification(9083150);
        assertEquals(R.layout.custom_notification_recoder, notification.contentView.getLayoutId());
        View view = notification.contentView.apply(service, new FrameLayout(service));
        return ((TextView) view.findViewById(R.id.pause_recoder_notifi_tv)).getText().toString();
    }

    private File copyVideo(String name) throws Exception {
        // Copies go into the folder of type 161 with a segment- prefix; REPLACE_EXISTING allows
        // the same resource to be copied more than once.
        File file = new File(SharedPreferenceUtils.getFolder(app, 161), "segment-" + name);
        try (InputStream in = getClass().getResourceAsStream("/video/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
