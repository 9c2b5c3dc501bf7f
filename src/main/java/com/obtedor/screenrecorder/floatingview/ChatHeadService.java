/*
 * Keeps a draggable home widget floating over other apps and drives screen recording and
 * screenshots from it, from an ongoing notification and from start-command intents. Intents arrive
 * through onStartCommand and handleAction. Taps on the four radial menus arrive as EventBus
 * EventAction events, and recorder status arrives as sticky EventStatusRecorder events. The static
 * statusRecoder (start, pause or stop) decides the menu icons, the notification layout and how
 * long the timer thread runs. typeShowWidget records whether the widget is idle, showing a menu or
 * showing the timer, and lstFilePath gathers the segments that pauses produce so they can be
 * merged. onCreate builds and registers everything before the first onStartCommand runs, and
 * onDestroy tears it down and unregisters from the bus.
 */
package com.obtedor.screenrecorder.floatingview;

import android.Manifest;
import android.animation.Animator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.activities.ActivityRequestPermission;
import com.obtedor.screenrecorder.activities.MainActivity;
import com.obtedor.screenrecorder.activities.ViewImageActivity;
import com.obtedor.screenrecorder.dialogs.PreviewDialog;
import com.obtedor.screenrecorder.model.GenericFileProvider;
import com.obtedor.screenrecorder.model.MergeVideo;
import com.obtedor.screenrecorder.model.SaveImageSuccess;
import com.obtedor.screenrecorder.model.capture.CaptureScreen;
import com.obtedor.screenrecorder.model.event.EventAction;
import com.obtedor.screenrecorder.model.event.EventCaptureWhenRecoder;
import com.obtedor.screenrecorder.model.event.EventCloseApp;
import com.obtedor.screenrecorder.model.event.EventCloseViewCamera;
import com.obtedor.screenrecorder.model.event.EventPermissionToActivity;
import com.obtedor.screenrecorder.model.event.EventReloadFile;
import com.obtedor.screenrecorder.model.event.EventRemovePopupNotification;
import com.obtedor.screenrecorder.model.event.EventStartRecorder;
import com.obtedor.screenrecorder.model.event.EventStatusRecorder;
import com.obtedor.screenrecorder.model.event.EventStopForeground;
import com.obtedor.screenrecorder.model.event.EventStopRecorder;
import com.obtedor.screenrecorder.model.event.EventSuccessMergeVideo;
import com.obtedor.screenrecorder.model.recoder.RecorderScreen;
import com.obtedor.screenrecorder.model.recoder.Shake;
import com.obtedor.screenrecorder.service.ServiceHandlingCapture;
import com.obtedor.screenrecorder.service.ServiceRecorder;
import com.obtedor.screenrecorder.utils.AppUtils;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;
import com.obtedor.screenrecorder.utils.base.BaseAction;
import com.obtedor.screenrecorder.utils.base.BaseParams;
import com.obtedor.screenrecorder.widget.ViewCamera;
import com.obtedor.screenrecorder.widget.ViewCountTime;
import com.obtedor.screenrecorder.widget.ViewFrame;
import com.obtedor.screenrecorder.widget.ViewHomeWidget;
import com.obtedor.screenrecorder.widget.ViewMenuFourBotton;
import com.obtedor.screenrecorder.widget.ViewMenuFourLeft;
import com.obtedor.screenrecorder.widget.ViewMenuFourRight;
import com.obtedor.screenrecorder.widget.ViewMenuFourTop;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives the FloatingViewListener callbacks from FloatingViewManager when the floating view is
 * dropped on its trash target or released after a drag.
 */
public class ChatHeadService extends Service implements FloatingViewListener {
    /**
     * Pixel size of the default display, written by getSizeScreen. initWidgets fills it, and each
     * press on the camera overlay refreshes it, so a rotation is seen at the next touch. Only the
     * width is public.
     */
    private static int HEIGTH_SCREEN;
    public static int WIDTH_SCREEN;

    public static final String EXTRA_CUTOUT_SAFE_AREA = "cutout_safe_area";
    public static final String TAG = "ChatHeadService";

    /**
     * The idle notification from startForegroundService and the recording notification from
     * updateNotification share this id, so each replaces the other in place instead of stacking.
     */
    private static final int NOTIFICATION_ID = 9083150;

    public static final int TIME_SHOW_WIDGET = 4000;

    private WindowManager windowManager;
    private FloatingViewManager mFloatingViewManager;
    /**
     * Both values are in dp. initWidgets multiplies them by the display density, so a density of
     * 2.0 gives a 24 px over-margin and a 96 px widget.
     */
    private final int FLOATING_VIEW_MARGIN_DP = 12;
    private final int FLOATING_VIEW_SIZE_DP = 48;
    /**
     * Pixel gap that the camera overlay keeps from the screen edges when it is placed and when a
     * drag ends.
     */
    private final int VIEW_CAMERA_PADDING = 10;
    private Context context;
    /**
     * Filled by init. The widget, menu and camera position math subtracts it so the overlays stay
     * clear of the status bar.
     */
    private static int statusBarHeight;

    // widget
    NotificationCompat.Builder builder;
    /**
     * Fetched lazily by updateNotification and startForegroundService. captureScreen also assigns
     * it before posting the screenshot notification.
     */
    NotificationManager notificationManager;
    /**
     * Id of the screenshot-result notification. A new capture replaces the previous one, and
     * checkRemovePopupNotification cancels it.
     */
    private static int ID_POPUP_NOTIFI = 10;
    /**
     * Holds viewHomeWidget. Its window layout params are the same object as paramsHome.
     */
    private FloatingView mFloatingView;
    private ViewHomeWidget viewHomeWidget;
    private ViewMenuFourTop viewMenuFourTop;
    private ViewMenuFourLeft viewMenuFourLeft;
    private ViewMenuFourRight viewMenuFourRight;
    private ViewMenuFourBotton viewMenuFourBotton;
    private ViewCountTime viewCountTime;
    private ViewFrame viewFrame;
    private ViewCamera viewCamera;

    /**
     * Direction codes: checkLocationParam returns them and moveParams consumes them.
     */
    public static final int MOVE_TO_TOP = 100;
    public static final int MOVE_TO_BOTTON = 101;
    public static final int MOVE_TO_LEFT = 102;
    public static final int MOVE_TO_RIGHT = 103;

    /**
     * Identify which of the four menus is attached. typeAddView holds one of them, or 0 when no
     * menu is attached.
     */
    public static final int ADD_VIEW_MENU_FOUR_LEFT = 200;
    public static final int ADD_VIEW_MENU_FOUR_TOP = 201;
    public static final int ADD_VIEW_MENU_FOUR_RIGHT = 202;
    public static final int ADD_VIEW_MENU_FOUR_BOTTOM = 203;

    /**
     * applyAlpha posts alphaRunnable on this main-thread handler 1500 ms after the last touch, and
     * the runnable shrinks and fades the widget to ALPHA_HIDE and SCALE_HIDE.
     */
    private Handler alphaHandler;
    private Runnable alphaRunnable;
    private static float ALPHA_HIDE = 0.6f;
    private static float SCALE_HIDE = 0.75f;

    /**
     * Written when a menu opens or the widget is created, and reset to 0 by checkShowMenuWidget.
     */
    private long timeOnTouch = 0;

    /**
     * Starts at -3 and stays there until initWidgets switches it to TYPE_SHOW_WIDGET_SHOW.
     */
    private int typeShowWidget = -3;
    // -1: Hide -2: Recoder -3: init 0: show 2: showRecoder 1: showMenu
    public static final int TYPE_SHOW_WIDGET_HIDE = -1;
    public static final int TYPE_SHOW_RECORDER_MENU = -2;
    public static final int TYPE_SHOW_WIDGET_SHOW = 0;
    public static final int TYPE_SHOW_COUNT_TIME = 2;
    public static final int TYPE_SHOW_WIDGET_MENU = 1;
    /**
     * Set by checkShowMenuWidget just before addViewMenu, and reset to 0 by removeViewMenu.
     */
    private int typeAddView = 0;

    private boolean isMoved = false;
    /**
     * Polled by the moveParams thread on every step; when it is true, the slide stops at once.
     */
    private boolean isStopMove = false;

    /**
     * The slide thread started by moveParams. A new call replaces the reference without stopping
     * an earlier thread.
     */
    private Thread move, checkTime;
    /**
     * paramsHome is the floating view's own params object, so writing x or y and calling
     * updateViewLayout moves the widget. The four menus share paramsMenu because only one is
     * attached at a time. paramsFrame is full screen.
     */
    private WindowManager.LayoutParams paramsMenu, paramsFrame, paramsHome, paramViewCamera;
    private int[] locationLastParamsHome = new int[]{0, 0};

    /**
     * Set to true by initWidgets and back to false when the floating view is finished or the
     * widgets are destroyed.
     */
    private static boolean createWidgeted;
    /**
     * Set by clearAllView.
     */
    private boolean stopThreadShow = false;

    /**
     * True from startNotCountDown until a pause or stop status arrives. On stop, it tells whether
     * RecorderScreen.filePath still names a segment that must be appended before merging.
     */
    private boolean isRecoder = false;
    /**
     * The shake-to-stop listener of the current recording, unregistered when it finishes.
     */
    private Shake mShake;
    /**
     * Static, so a new service instance inherits the last state; onStartCommand uses it to rebuild
     * the recording notification.
     */
    private static int statusRecoder = EventStopRecorder.TYPE_STOP;
    // 150: start
    // 151: stop
    // 152: pause
    public static final String ACTION_RECODER = "action_recoder";
    public static final String ACTION_CAPTURE = "action_capture";
    public static final String ACTION_EYE_VIEW = "action_eye_view";
    public static final String ACTION_CLOSE = "action_close";
    public static final String ACTION_SHOW_MENU = "action_show_menu";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_PLAY = "action_play";
    public static Intent saveIntent;

    /**
     * Square size limits for the camera overlay. getSizeScreen sets them to the shorter screen
     * side minus 150, and to a quarter of that.
     */
    private int sizeViewCameraMin = 0;
    private int sizeViewCameraMax = 0;
    private int sizeViewClose = 0;
    /**
     * Width of the widget's icon, read after its first layout pass.
     */
    private int sizeViewHome = 0;

    public static int SCREEN_LOCK_NOTIFICATION = 1;
    /**
     * Used as both the channel id and the channel name of the service notification.
     */
    public static String STR_ID_NOTIFI = "Notification";

    /**
     * Layout of the recording-control notification. Each startForegroundService call creates a new
     * copy, and updateNotification edits that latest copy. onStartCommand and onCreate create it
     * before any update runs.
     */
    RemoteViews smallViewNotifi;

    private boolean isClearn = false;
    /**
     * Holds the paths of the segments closed by each pause. Status 161 merges them together with
     * the last segment, and checkMergeVideo (or the preview of a single segment) clears the list.
     */
    private ArrayList<String> lstFilePath = new ArrayList<>();
    /**
     * Also recreated by init on every fallback path of handleAction.
     */
    SharedPreferenceUtils sharedPreferenceUtils;

    /**
     * startForeground runs on every start command. A service started through
     * startForegroundService on Android 8 and later has to call it shortly after starting. It runs
     * before the action, so the notification an action sets is not replaced by the idle one; a
     * recording keeps its own.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // khoi tao notifi
        startForegroundService();
        // The idle notification just posted would hide the controls of a running or paused
        // recording, so they are rebuilt from statusRecoder; true gives the resume button.
        if (statusRecoder != EventStopRecorder.TYPE_STOP) updateNotification(statusRecoder == EventStopRecorder.TYPE_PAUSE);
        handleAction(intent);
        // No overlay window can be added without the draw-over-apps permission, so the service
        // stops once the action has been handled.
        if (!AppUtils.checkOverlayPermission(this)) {
            stopSelf();
        }
        // Asks the system to recreate the service after it is killed and to deliver the last start
        // intent again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service launched with startForegroundService must reach startForeground even if it
        // then stops, so the notification is posted before stopSelf.
        if (!AppUtils.checkOverlayPermission(this)) {
            // khoi tao notifi
            startForegroundService();
            stopSelf();
        }
        context = this;
        sharedPreferenceUtils = new SharedPreferenceUtils(this);
        // From here on the @Subscribe methods receive events. A pending sticky EventStatusRecorder
        // is handed to checkChangeStatusRecorder during registration.
        EventBus.getDefault().register(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        initWidgets();
        // Created on the main thread in onCreate, so the runnable runs on the main looper and may
        // touch the views.
        alphaHandler = new Handler();
        alphaRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("@@", "setViewHomeWidgetHide " + typeShowWidget);
                // A fade must not shrink the widget while a menu is open, so only the idle and
                // timer states are hidden.
                if (typeShowWidget != TYPE_SHOW_WIDGET_MENU && typeShowWidget != TYPE_SHOW_RECORDER_MENU) {
                    setViewHomeWidgetHide();
                }
            }
        };

    }

    /**
     * Dispatches the action of a start intent. A null intent, a null action or an unknown action
     * falls back to init, which only refreshes the status bar height and the preferences.
     */
    private void handleAction(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "handleAction " + action);
            if (action != null) {
                switch (action) {
                    case ACTION_RECODER:
                        // Closing system dialogs collapses the notification shade, so the shade is
                        // out of the way before the recorder starts.
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        startRecorder(false);
                        break;
                    case ACTION_CAPTURE:
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        // The shade needs time to close. The capture therefore waits 650 ms on a
                        // worker thread and is then posted to the main thread, because
                        // captureScreen changes views.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    sleep(650);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        captureScreen();
                                    }
                                });
                            }
                        }.start();
                        break;
                    case ACTION_EYE_VIEW:
                        // When permissions are missing, requestPermission opens the request screen
                        // and returns false, so this tap only asks for permissions; the camera
                        // appears on a later tap.
                        if (requestPermission()) {
                            // Toggles the camera overlay. The first tap adds it at the bottom-left
                            // corner, and the next closes the camera and removes the window.
                            if (viewCamera == null) {
                                viewCamera = new ViewCamera(context);
                                paramViewCamera.x = VIEW_CAMERA_PADDING;
                                paramViewCamera.y = HEIGTH_SCREEN - VIEW_CAMERA_PADDING - viewCamera.getHeight() - statusBarHeight;
                                paramViewCamera.gravity = Gravity.BOTTOM | Gravity.LEFT;
                                windowManager.addView(viewCamera, paramViewCamera);
                                // The touch listener is bound to one specific viewCamera instance,
                                // so it is rebound whenever the overlay is created or dropped.
                                setTouchWindowManager();
                            } else {
                                viewCamera.closeCamera();
                                windowManager.removeView(viewCamera);
                                viewCamera = null;
                                setTouchWindowManager();
                            }
                            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        }

                        break;
                    case ACTION_CLOSE:
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        // The recording is stopped first, so the stop event is posted while the
                        // widget views still exist; the overlays, the foreground notification and
                        // the service go afterwards.
                        if (RecorderScreen.recording) {
                            stopRecorder();
                        }
                        clearAllView();
                        EventBus.getDefault().post(new EventStopForeground(true));
                        stopForeground(true);
                        stopSelf();
                        onDestroy();
                        break;
                    case ACTION_SHOW_MENU:
                        // The draw listener fires when the floating view attaches. It clicks the
                        // widget to open the menu and then removes itself, so later re-attaches by
                        // addViewMenu or removeViewMenu do not reopen it.
                        init();
                        mFloatingView.setOnDrawListener(new FloatingView.OnDrawListener() {
                            @Override
                            public void onAttach() {
                                Log.d(TAG, "onAttach " + mFloatingView.getWindowLayoutParams().x + " " + mFloatingView.getWindowLayoutParams().y);
                                viewHomeWidget.callOnClick();
                                mFloatingView.setOnDrawListener(null);
                            }

                            @Override
                            public void onDeAttach() {
                                Log.d(TAG, "onDeAttach");
                            }
                        });
                        break;
                    case ACTION_STOP:
                        // Runs the same stop as the menu's stop button; the shade is then
                        // collapsed.
                        stopRecorder();
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        break;
                    // Marks the state as recording again, switches the notification back to a
                    // pause button and starts a new segment, as the menu's resume does.
                    case ACTION_PLAY:
                        statusRecoder = EventStopRecorder.TYPE_START;
                        changeButtonIconMenu();
                        updateNotification(false);
                        startRecorder(true);
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        break;
                    case ACTION_PAUSE:
                        // pauseRecorder already switches the notification to the resume button;
                        // the second call rebuilds the same content.
                        pauseRecorder();
                        updateNotification(true);
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        break;
                    default:
                        init();
                        break;
                }

            } else {
                init();
            }
        } else {
            init();
        }
    }

    /**
     * Refreshes the cached status bar height and the preferences helper, which the fallback paths
     * of handleAction rely on.
     */
    private void init() {
        statusBarHeight = AppUtils.getStatusBarHeight(this);
        sharedPreferenceUtils = new SharedPreferenceUtils(context);
    }

    /**
     * Starts ServiceRecorder with the flag encoded as the action string "True" or "False". Callers
     * pass true when resuming a paused recording (ACTION_PLAY, the menu's resume) and false for a
     * new recording.
     */
    private void startRecorder(boolean status) {
        Log.d(TAG, "startRecorder " + status);
        Intent intent = new Intent(context, ServiceRecorder.class);
        if (status) {
            intent.setAction("True");
        } else {
            intent.setAction("False");
        }
        startService(intent);

    }

    /**
     * Hides the menu and the widget so they do not appear in the image. A running recorder is
     * asked for a frame through EventCaptureWhenRecoder; otherwise CaptureScreen grabs the screen.
     * Both report back through saveImageSuccess.
     */
    private void captureScreen() {

        SaveImageSuccess saveImageSuccess = new SaveImageSuccess() {
            @Override
            public void success(boolean isSuccess, String path) {
                Log.d("##", "captureScreen success " + isSuccess);
                // The widget comes back whether the capture succeeded or failed.
                viewHomeWidget.setVisibility(View.VISIBLE);
                if (isSuccess) {
                    EventBus.getDefault().post(new EventReloadFile(true, EventReloadFile.TYPE_IMAGE));
                    Uri uri;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(new File(path));
                    } else {
                        uri = GenericFileProvider.getUriForFile(context, context.getPackageName() + ".srprovider",
                                new File(path));
                    }
                    // When the "setting_tat_de_xuat" preference is true, the vibration, the toast
                    // and the result notification are skipped; the same preference suppresses
                    // showDialogPreview.
                    if (!sharedPreferenceUtils.getBoolean("setting_tat_de_xuat")) {
                        BaseAction.playVibrator(context);
                        Toast.makeText(context, context.getString(R.string.screenshot_success), Toast.LENGTH_LONG).show();
                        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        Intent intent = new Intent(context, ViewImageActivity.class);
                        intent.setAction("view_image");
                        intent.setData(Uri.parse(path));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request codes 1013, 1014 and 1015 keep the view, share and delete
                        // intents apart. FLAG_CANCEL_CURRENT swaps in the new file's data instead
                        // of reusing the intent of the previous capture.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1013, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);

                        // The full-size decoded image serves as both the large icon and the
                        // expanded picture.
                        Bitmap bitmap = BitmapFactory.decodeFile(path);

                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                        style.setBuilder(builder);
                        style.bigLargeIcon(bitmap);
                        style.bigPicture(bitmap);
                        style.setSummaryText(getString(R.string.capture_success_value));
                        style.setBigContentTitle(getString(R.string.capture_success_title));

                        NotificationCompat.Builder builder;
                        builder = new NotificationCompat.Builder(context, "success_capture")
                                .setContentTitle(getString(R.string.capture_success_title))
                                .setContentText(getString(R.string.capture_success_value))
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.ic_video_24dp)
                                .setLargeIcon(bitmap)
                                .setStyle(style)
                                .setColor(context.getResources().getColor(R.color.colorAccent))
                                .setContentIntent(pendingIntent).setDefaults(Notification.DEFAULT_ALL)
                                .addAction(R.drawable.ic_share_24dp, getString(R.string.share), PendingIntent.getService(context, 1014,
                                        new Intent(context, ServiceHandlingCapture.class).setAction(ServiceHandlingCapture.ACTION_SHARE).setData(uri), PendingIntent.FLAG_CANCEL_CURRENT))
                                .addAction(R.drawable.ic_delete_24dp, getString(R.string.delete), PendingIntent.getService(context, 1015,
                                        new Intent(context, ServiceHandlingCapture.class).setAction(ServiceHandlingCapture.ACTION_DELETE).setData(uri), PendingIntent.FLAG_CANCEL_CURRENT));
                        // From Android O on, the channel is created on first use; older systems
                        // take the priority from the builder instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String title = "ds";
                            if(notificationManager.getNotificationChannel("success_capture") == null){
                                NotificationChannel notificationChannel = new NotificationChannel("success_capture", title, NotificationManager.IMPORTANCE_DEFAULT);
                                notificationChannel.enableVibration(false);
                                notificationManager.createNotificationChannel(notificationChannel);
                            }
                        } else {
                            builder.setPriority(Notification.PRIORITY_HIGH);
                        }
                        notificationManager.notify(ID_POPUP_NOTIFI, builder.build());
                    }
                    // Both the legacy scan broadcast and MediaScannerConnection announce the new
                    // file, so gallery apps list it.
                    context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + path)));
                    MediaScannerConnection.scanFile(context,
                            new String[]{path}, null,
                            null);
                }
            }
        };
        // Closing the menu also schedules the fade timer.
        removeViewMenu(false);
        viewHomeWidget.setVisibility(View.GONE);
        // While recording, the frame comes from the running recorder. The event is posted 20 ms
        // later from a short-lived thread, after the widget has been set to GONE.
        if (RecorderScreen.recording) {
            Log.d(TAG, "captureScreen: 3333333");
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new EventCaptureWhenRecoder(saveImageSuccess));
                }
            }.start();
        } else {
            CaptureScreen captureScreen = new CaptureScreen(context, saveImageSuccess);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.d("##", "checkClickViewMenu: ");
                captureScreen.startCapture();
            }
        }

    }

    /**
     * Marks the recording as paused, shows the resume controls and play icons, and adds the
     * current RecorderScreen.filePath to lstFilePath as a finished segment. It then posts a sticky
     * EventStopRecorder with the pause status and true for the recorder side.
     */
    private void pauseRecorder() {
        statusRecoder = EventStopRecorder.TYPE_PAUSE;
        updateNotification(true);
        changeButtonIconMenu();
        lstFilePath.add(RecorderScreen.filePath);
        EventBus.getDefault().postSticky(new EventStopRecorder(statusRecoder, true));
    }

    /**
     * Shows the menu chosen by typeAddView. The floating view is removed and added again after the
     * frame and the menu, so the widget sits above them. The full-screen frame catches taps
     * outside the menu, which setTouchWindowManager turns into a close.
     */
    private void addViewMenu() {
        Log.d(TAG, "addViewMenu " + typeAddView);
        windowManager.removeView(mFloatingView);
        try {
            windowManager.addView(viewFrame, paramsFrame);
        } catch (IllegalStateException | WindowManager.BadTokenException e) {
            Log.d("##", e.toString());
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
        // When idle, the widget icon becomes a close button while the menu is open; during a
        // recording it keeps showing the timer.
        if (!RecorderScreen.recording) {
            viewHomeWidget.viewShow.setImageResource(R.drawable.ic_close_24dp);
        }
        try {
            // With typeAddView 0, no menu is added and only the widget is re-attached.
            switch (typeAddView) {
                case ADD_VIEW_MENU_FOUR_LEFT:
                    windowManager.addView(viewMenuFourLeft, paramsMenu);
                    break;
                case ADD_VIEW_MENU_FOUR_TOP:
                    windowManager.addView(viewMenuFourTop, paramsMenu);
                    break;
                case ADD_VIEW_MENU_FOUR_RIGHT:
                    windowManager.addView(viewMenuFourRight, paramsMenu);
                    break;
                case ADD_VIEW_MENU_FOUR_BOTTOM:
                    windowManager.addView(viewMenuFourBotton, paramsMenu);
                    break;
            }
            windowManager.addView(mFloatingView, paramsHome);
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().log(e.getMessage());
        }
        setTouchWindowManager();
        // Marks when the menu opened.
        timeOnTouch = System.currentTimeMillis();
        typeShowWidget = TYPE_SHOW_WIDGET_MENU;
    }

    /**
     * Closes the open menu and restores the widget. When the user starts dragging, isPause is true
     * and the fade timer is left to the touch-up handler; other callers schedule the fade here.
     */
    private void removeViewMenu(boolean isPause) {
        Log.d("@@", "removeViewMenu");
        if (!isPause) {
            applyAlpha();
        }
        viewHomeWidget.viewShow.setImageResource(R.drawable.ic_video_app_24dp);
        // Removing a window that is not attached throws IllegalArgumentException. This method also
        // runs when no menu is open, as from captureScreen or checkClickViewMenu, so the error is
        // expected and ignored.
        try {
            windowManager.removeView(viewFrame);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            switch (typeAddView) {
                case ADD_VIEW_MENU_FOUR_LEFT:

                    // The menu leaves with its own animation. The widget is updated if still
                    // attached, or added back if addViewMenu had removed it and failed to re-add
                    // it.
                    viewMenuFourLeft.deAttachWithAnim(windowManager);
                    if (mFloatingView.isAttachedToWindow()) {
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    } else {
                        windowManager.addView(mFloatingView, paramsHome);
                    }
                    break;
                case ADD_VIEW_MENU_FOUR_TOP:
                    viewMenuFourTop.deAttachWithAnim(windowManager);
                    if (mFloatingView.isAttachedToWindow()) {
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    } else {
                        windowManager.addView(mFloatingView, paramsHome);
                    }
                    break;
                case ADD_VIEW_MENU_FOUR_RIGHT:
                    viewMenuFourRight.deAttachWithAnim(windowManager);
                    if (mFloatingView.isAttachedToWindow()) {
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    } else {
                        windowManager.addView(mFloatingView, paramsHome);
                    }
                    break;
                case ADD_VIEW_MENU_FOUR_BOTTOM:
                    viewMenuFourBotton.deAttachWithAnim(windowManager);
                    if (mFloatingView.isAttachedToWindow()) {
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    } else {
                        windowManager.addView(mFloatingView, paramsHome);
                    }
                    break;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The shared menu params return to the origin, so the next menu starts from a known
        // position before checkShowMenuWidget places it.
        paramsMenu.x = 0;
        paramsMenu.y = 0;
        setTouchWindowManager();
        // kiem tra
        if (typeShowWidget != TYPE_SHOW_COUNT_TIME) {
            typeShowWidget = TYPE_SHOW_WIDGET_SHOW;
        }
        typeAddView = 0;
    }

    /**
     * Builds the recording notification in smallViewNotifi. It has a pause or resume toggle, stop
     * and capture buttons, and it replaces the foreground notification under NOTIFICATION_ID. Each
     * button starts this service with an action that handleAction dispatches.
     */
    private void updateNotification(boolean isPause) {
        Log.d(TAG, "updateNotification: " + isPause);
        if (isPause) {
            // Paused state: the toggle shows play and sends ACTION_PLAY under request code 1024.
            // The running state below uses ACTION_PAUSE and 1020, so the two intents never
            // overwrite each other.
            smallViewNotifi.setImageViewResource(R.id.pause_recoder_notifi_iv, R.drawable.ic_play_24dp);
            smallViewNotifi.setTextViewText(R.id.pause_recoder_notifi_tv, getString(R.string.record_resume));

            Intent intentPlay = new Intent(this, ChatHeadService.class);
            intentPlay.setAction(ACTION_PLAY);
            PendingIntent pendingPlayIntent = PendingIntent.getService(this, 1024, intentPlay,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            smallViewNotifi.setOnClickPendingIntent(R.id.pause_recoder_notifi, pendingPlayIntent);
        } else {
            smallViewNotifi.setImageViewResource(R.id.pause_recoder_notifi_iv, R.drawable.ic_pause_24dp);
            smallViewNotifi.setTextViewText(R.id.pause_recoder_notifi_tv, getString(R.string.record_pause));

            Intent intentPause = new Intent(this, ChatHeadService.class);
            intentPause.setAction(ACTION_PAUSE);
            PendingIntent pendingPauseIntent = PendingIntent.getService(this, 1020, intentPause,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            smallViewNotifi.setOnClickPendingIntent(R.id.pause_recoder_notifi, pendingPauseIntent);
        }
        Intent intentStop = new Intent(this, ChatHeadService.class);
        intentStop.setAction(ACTION_STOP);
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 1021, intentStop,
                PendingIntent.FLAG_CANCEL_CURRENT);
        smallViewNotifi.setOnClickPendingIntent(R.id.stop_recoder_notifi, pendingStopIntent);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1022, intentStop,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Intent intentCapture = new Intent(this, ChatHeadService.class);
        intentCapture.setAction(ACTION_CAPTURE);
        PendingIntent pendingCaptureIntent = PendingIntent.getService(this, 1023, intentCapture,
                PendingIntent.FLAG_CANCEL_CURRENT);
        smallViewNotifi.setOnClickPendingIntent(R.id.capture_recoder_notifi, pendingCaptureIntent);

        builder = new NotificationCompat.Builder(this, STR_ID_NOTIFI)
                .setSmallIcon(R.drawable.ic_video_24dp)
                .setAutoCancel(true)
                .setCustomContentView(smallViewNotifi);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // Assigning the flags replaces the auto-cancel flag set by setAutoCancel with
        // FLAG_ONGOING_EVENT alone. A tap therefore leaves the notification in place, and it
        // cannot be swiped away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        if (notificationManager == null){
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel settings cannot change after creation, so whichever of this method and
            // startForegroundService runs first fixes the vibration and sound of the shared
            // channel.
            if(notificationManager.getNotificationChannel(STR_ID_NOTIFI) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(STR_ID_NOTIFI, STR_ID_NOTIFI, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } else {
            notification.priority = Notification.PRIORITY_HIGH;
        }

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * set Touch window manager view cam va view frame
     */
    private void setTouchWindowManager() {
        // Any press on the full-screen frame closes the open menu. Returning false leaves the
        // event unconsumed.
        viewFrame.findViewById(R.id.layoutFrame).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.layoutFrame) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        removeViewMenu(false);
                    }
                }
                return false;
            }
        });
        // Moves or resizes the camera overlay. Fields kept across events hold the press position
        // and whether this gesture resizes rather than moves.
        if (viewCamera != null) {
            viewCamera.findViewById(R.id.viewTextureCamera).setOnTouchListener(new View.OnTouchListener() {
                private float xLayout, xTouch, yLayout, yTouch;
                int xValue;
                int yValue;
                int[] temp = new int[2];
                boolean enableMove = true;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Refreshing the screen size on every press picks up a rotation and
                            // recomputes the size limits used by the resize below.
                            getSizeScreen();
                            if (viewCamera == null) return false;
                            viewCamera.findViewById(R.id.viewTextureCamera).getLocationOnScreen(temp);
                            xLayout = temp[0];
                            yLayout = temp[1];
                            xTouch = event.getRawX();
                            yTouch = event.getRawY();
                            Log.d(TAG, "onTouch: " + xLayout + "_" + yLayout + "_" + viewCamera.getWidth() + "_" + viewCamera.getHeight() + "_" + xTouch + "_" + yTouch);
                            // a touch in the bottom-right corner resizes instead of moving
                            if (xTouch > xLayout + viewCamera.getWidth() - 100 && yTouch > yLayout + viewCamera.getHeight() - 100) {
                                enableMove = false;
                            } else {
                                enableMove = true;
                            }
                            Log.d(TAG, "setTouchWindowmanager: 2222222____" + sizeViewCameraMin);
                            // Offset of the press inside the view; it is only logged.
                            xValue = (int) Math.abs(xLayout - xTouch);
                            yValue = (int) Math.abs(yLayout - yTouch);

                            break;
                        case MotionEvent.ACTION_MOVE:
                            viewCamera.onMove();
                            if (!enableMove) {
                                Log.d(TAG, "onTouch: move zooooom");
                                int widthViewCamera = viewCamera.getWidth();
                                int heightViewCamera = viewCamera.getHeight();

                                int newX = (int) event.getRawX();
                                int newY = (int) event.getRawY();
                                // A resize does nothing once the current width is already outside
                                // the limits.
                                if (widthViewCamera < sizeViewCameraMin || widthViewCamera > sizeViewCameraMax) {
                                    Log.d(TAG, "onTouch: utour");
                                    return false;
                                }
                                int originX = (int) xTouch;
                                int originY = (int) yTouch;

                                int deltaX = newX - originX;
                                int deltaY = newY - originY;
                                int w = viewCamera.layout.getLayoutParams().width;
                                // The overlay stays square and grows by the larger of the two
                                // deltas. Example: width 300 and a move from (500,900) to
                                // (540,930) gives deltaX 40 and deltaY 30, so w becomes 340. Past
                                // the limits, w is pulled 10 px back inside the range.
                                if (deltaX > deltaY) {
                                    w += deltaX;
                                } else {
                                    w += deltaY;
                                }
                                if (w > sizeViewCameraMax) {
                                    w = sizeViewCameraMax - 10;
                                }
                                if (w < sizeViewCameraMin) {
                                    w = sizeViewCameraMin + 10;
                                }
                                viewCamera.layout.setLayoutParams(new RelativeLayout.LayoutParams(w, w));
                                windowManager.updateViewLayout(viewCamera, paramViewCamera);
                                viewCamera.findViewById(R.id.viewTextureCamera).getLocationOnScreen(temp);
                                // The reference point follows the finger, so each move event adds
                                // only its own increment.
                                xTouch = newX;
                                yTouch = newY;
                                break;
                            }

                            int widthViewCamera = viewCamera.getWidth();
                            int heightViewCamera = viewCamera.getHeight();

                            int newX = (int) event.getRawX();
                            int newY = (int) event.getRawY();

                            // Centres the overlay on the finger. With BOTTOM gravity, y counts
                            // upward from the bottom edge. Example: a height of 2000, rawY 1500
                            // and a view 400 tall give y = 2000 - 1500 - 200 = 300, so the view
                            // spans 1300 to 1700 from the top.
                            paramViewCamera.x = newX - (widthViewCamera / 2);
                            paramViewCamera.y = HEIGTH_SCREEN - newY - (heightViewCamera / 2);

                            Log.d(TAG, "onTouch param: " + paramViewCamera.x + " " + paramViewCamera.y + " Raw: " + newX + " " + newY + " Start: " + xValue + " " + yValue);
                            windowManager.updateViewLayout(viewCamera, paramViewCamera);
                            viewCamera.findViewById(R.id.viewTextureCamera).getLocationOnScreen(temp);

                            break;
                        case MotionEvent.ACTION_UP:
                            int widthViewCam = viewCamera.getWidth();
                            int heightViewCam = viewCamera.getHeight();

                            Log.d(TAG, "onTouch up: " + paramViewCamera.x + " " + paramViewCamera.y + " " + widthViewCam);
                            // On release the overlay is clamped inside the screen with
                            // VIEW_CAMERA_PADDING on every side. Example: width 1080, view 400 and
                            // x 800 exceed 1070, so x becomes 1080 - 400 - 10 = 670.
                            if (paramViewCamera.x <= VIEW_CAMERA_PADDING) {
                                paramViewCamera.x = VIEW_CAMERA_PADDING;
                            }
                            if (paramViewCamera.x + widthViewCam > WIDTH_SCREEN - VIEW_CAMERA_PADDING) {
                                paramViewCamera.x = WIDTH_SCREEN - widthViewCam - VIEW_CAMERA_PADDING;
                            }
                            if (paramViewCamera.y + heightViewCam >= HEIGTH_SCREEN - VIEW_CAMERA_PADDING) {
                                paramViewCamera.y = HEIGTH_SCREEN - heightViewCam - VIEW_CAMERA_PADDING;
                            }
                            if (paramViewCamera.y <= VIEW_CAMERA_PADDING) {
                                paramViewCamera.y = VIEW_CAMERA_PADDING;
                            }
                            Log.d(TAG, "onTouch up: " + paramViewCamera.x + " " + paramViewCamera.y);
                            windowManager.updateViewLayout(viewCamera, paramViewCamera);
                            break;
                    }

                    return false;
                }
            });
        }


    }

    /**
     * Opens the menu on the side facing most of the screen. tempX1 and tempX2 are the gaps to the
     * left and right edges, and tempY1 and tempY2 the gaps to the top and bottom. When the screen
     * half leaves two candidate edges, the nearer one wins. Each menu is centred on the widget,
     * and the widget is nudged inward when half a menu would fall off screen. hasShowTime keeps
     * the timer text in place of the icon.
     */
    private void checkShowMenuWidget(boolean hasShowTime) {
        typeShowWidget = TYPE_SHOW_WIDGET_MENU;
        if (hasShowTime) {
            viewHomeWidget.tvTimeValue.setVisibility(View.VISIBLE);
            viewHomeWidget.viewShow.setVisibility(View.GONE);
        } else {
            viewHomeWidget.viewShow.setVisibility(View.VISIBLE);
            viewHomeWidget.tvTimeValue.setVisibility(View.GONE);
        }
        setViewHomeWidgetShow();
        windowManager.updateViewLayout(mFloatingView, paramsHome);
        timeOnTouch = 0;
        int tempX1 = paramsHome.x;
        int tempX2 = WIDTH_SCREEN - viewHomeWidget.getWidth() - paramsHome.x;
        int tempY1 = paramsHome.y;
        int tempY2 = HEIGTH_SCREEN - statusBarHeight - viewHomeWidget.getHeight() - paramsHome.y;
        Log.d(TAG, "checkShowMenuWidget " + hasShowTime + " tempX1 " + tempX1 + " tempY1 " + tempY1 + " tempX2 " + tempX2 + " tempY2 " + tempY2);
        if (tempX1 <= WIDTH_SCREEN / 2) {
            if (tempY1 <= HEIGTH_SCREEN / 2) {
                // Left menu. Example: menu height 600, widget 150 and y 100: 100 < 300, so the
                // widget moves to y = 300 + 2 - 75 = 227 and the menu top goes to 227 - 300 + 75 =
                // 2.
                if (tempX1 <= tempY1) { // add left
                    if (tempY1 < viewMenuFourLeft.getHeight() / 2) {
                        paramsHome.y = viewMenuFourLeft.getHeight() / 2 + 2 - viewHomeWidget.getHeight() / 2;
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    }
                    // A menu that has not been laid out reports height 0, so the fallback places
                    // it 1.5 widget heights above the widget, plus 1.
                    if (viewMenuFourLeft.getHeight() > 0) {
                        paramsMenu.y = paramsHome.y - viewMenuFourLeft.getHeight() / 2 + viewHomeWidget.getHeight() / 2;
                    } else {
                        paramsMenu.y = paramsHome.y + 1 - viewHomeWidget.getHeight() * 3 / 2;
                    }
                    paramsMenu.x = paramsHome.x;
                    typeAddView = ADD_VIEW_MENU_FOUR_LEFT;
                    addViewMenu();
                } else { // add top
                    // Top menu, centred horizontally on the widget. Near the left edge the widget
                    // is pushed right until half the menu width fits.
                    if (tempX1 < viewMenuFourTop.getWidth() / 2) {
                        paramsHome.x = viewMenuFourTop.getWidth() / 2 + 2 - viewHomeWidget.getWidth() / 2;
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    }
                    if (viewMenuFourTop.getWidth() > 0) {
                        paramsMenu.x = paramsHome.x - viewMenuFourTop.getWidth() / 2 + viewHomeWidget.getWidth() / 2;
                    } else {
                        paramsMenu.x = paramsHome.x + 1 - viewHomeWidget.getWidth() * 3 / 2;
                    }
                    paramsMenu.y = paramsHome.y;
                    typeAddView = ADD_VIEW_MENU_FOUR_TOP;
                    addViewMenu();
                }
            } else {
                if (tempX1 <= tempY2) { // add left
                    // Left menu in the lower half. Near the bottom the widget is lifted so the
                    // lower half of the menu stays above the bottom edge.
                    if (tempY1 >= HEIGTH_SCREEN - statusBarHeight - viewMenuFourLeft.getHeight() / 2) {
                        paramsHome.y = HEIGTH_SCREEN - statusBarHeight - viewMenuFourLeft.getHeight() / 2 + 2 - viewHomeWidget.getHeight() / 2;
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    }
                    if (viewMenuFourLeft.getHeight() > 0) {
                        paramsMenu.y = paramsHome.y - viewMenuFourLeft.getHeight() / 2 + viewHomeWidget.getHeight() / 2;
                    } else {
                        paramsMenu.y = paramsHome.y + 1 - viewHomeWidget.getHeight() * 3 / 2;
                    }
                    paramsMenu.x = paramsHome.x;
                    typeAddView = ADD_VIEW_MENU_FOUR_LEFT;
                    addViewMenu();
                } else { // bot
                    // Bottom menu. The widget snaps to the bottom edge, and the menu sits 1.5
                    // widget heights above it, plus 1.
                    paramsHome.y = HEIGTH_SCREEN - statusBarHeight - viewHomeWidget.getHeight();
                    if (tempX1 <= viewMenuFourBotton.getWidth() / 2) {
                        paramsHome.x = viewMenuFourBotton.getWidth() / 2 + 2 - viewHomeWidget.getWidth() / 2;
                    }
                    windowManager.updateViewLayout(mFloatingView, paramsHome);
                    if (viewMenuFourBotton.getWidth() > 0) {
                        paramsMenu.x = paramsHome.x - viewMenuFourBotton.getWidth() / 2 + viewHomeWidget.getWidth() / 2;
                    } else {
                        paramsMenu.x = paramsHome.x + 1 - viewHomeWidget.getWidth() * 3 / 2;
                    }

                    paramsMenu.y = paramsHome.y + 1 - viewHomeWidget.getHeight() * 3 / 2;
                    typeAddView = ADD_VIEW_MENU_FOUR_BOTTOM;
                    addViewMenu();
                }
            }
        } else {
            if (tempY1 <= HEIGTH_SCREEN / 2) {
                if (tempX2 <= tempY1) { // right
                    // Right menu. The widget snaps to the right edge, and the menu is placed 1.5
                    // widget widths to its left, plus 1.
                    paramsHome.x = WIDTH_SCREEN - viewHomeWidget.getWidth();
                    if (tempY1 < viewMenuFourRight.getHeight() / 2) {
                        paramsHome.y = viewMenuFourRight.getHeight() / 2 + 2 - viewHomeWidget.getHeight() / 2;
                    }
                    windowManager.updateViewLayout(mFloatingView, paramsHome);
                    if (viewMenuFourRight.getHeight() > 0) {
                        paramsMenu.y = paramsHome.y - viewMenuFourRight.getHeight() / 2 + viewHomeWidget.getHeight() / 2;
                    } else {
                        paramsMenu.y = paramsHome.y + 1 - viewHomeWidget.getHeight() * 3 / 2;
                    }
                    paramsMenu.x = paramsHome.x + 1 - viewHomeWidget.getWidth() * 3 / 2;
                    typeAddView = ADD_VIEW_MENU_FOUR_RIGHT;
                    addViewMenu();
                } else { // top
                    // Top menu in the right half. Near the right edge the widget is pulled left
                    // until half the menu width fits.
                    if (tempX1 > WIDTH_SCREEN - viewMenuFourTop.getWidth() / 2 + 3) {
                        paramsHome.x = WIDTH_SCREEN - viewMenuFourTop.getWidth() / 2 + 2 - viewHomeWidget.getWidth() / 2;
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    }
                    if (viewMenuFourTop.getWidth() > 0) {
                        paramsMenu.x = paramsHome.x - viewMenuFourTop.getWidth() / 2 + viewHomeWidget.getWidth() / 2;
                    } else {
                        paramsMenu.x = paramsHome.x + 1 - viewHomeWidget.getWidth() * 3 / 2;
                    }
                    paramsMenu.y = paramsHome.y;
                    typeAddView = ADD_VIEW_MENU_FOUR_TOP;
                    addViewMenu();
                }
            } else {
                // Lower-right quarter: the right menu wins when the right gap is no larger than
                // the bottom gap.
                if (tempX2 <= tempY2) { // right
                    paramsHome.x = WIDTH_SCREEN - viewHomeWidget.getWidth();
                    if (tempY1 > HEIGTH_SCREEN - statusBarHeight - viewMenuFourRight.getHeight() / 2) {
                        paramsHome.y = HEIGTH_SCREEN - statusBarHeight - viewMenuFourRight.getHeight() / 2 + 2 - viewHomeWidget.getHeight() / 2;
                    }
                    windowManager.updateViewLayout(mFloatingView, paramsHome);
                    if (viewMenuFourRight.getHeight() > 0) {
                        paramsMenu.y = paramsHome.y - viewMenuFourRight.getHeight() / 2 + viewHomeWidget.getHeight() / 2;
                    } else {
                        paramsMenu.y = paramsHome.y + 1 - viewHomeWidget.getHeight() * 3 / 2;
                    }
                    paramsMenu.x = paramsHome.x + 1 - viewHomeWidget.getWidth() * 3 / 2;
                    typeAddView = ADD_VIEW_MENU_FOUR_RIGHT;
                    addViewMenu();
                } else { // bot
                    // Bottom menu in the right half: the widget snaps to the bottom edge and is
                    // pulled left near the right edge.
                    paramsHome.y = HEIGTH_SCREEN - statusBarHeight - viewHomeWidget.getHeight();
                    if (tempX1 > WIDTH_SCREEN - viewMenuFourBotton.getWidth() / 2) {
                        paramsHome.x = WIDTH_SCREEN - viewMenuFourBotton.getWidth() / 2 + 2 - viewHomeWidget.getWidth() / 2;
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    }
                    if (viewMenuFourBotton.getWidth() > 0) {
                        paramsMenu.x = paramsHome.x - viewMenuFourBotton.getWidth() / 2 + viewHomeWidget.getWidth() / 2;
                    } else {
                        paramsMenu.x = paramsHome.x + 1 - viewHomeWidget.getWidth() * 3 / 2;
                    }
                    paramsMenu.y = paramsHome.y + 1 - viewHomeWidget.getHeight() * 3 / 2;
                    typeAddView = ADD_VIEW_MENU_FOUR_BOTTOM;
                    addViewMenu();
                }
            }
        }
        setTouchWindowManager();
    }

    /**
     * Removes every overlay window. Each removal has its own try, so an unattached view, or a null
     * viewCamera, does not stop the rest; a NullPointerException is also a RuntimeException.
     */
    private void clearAllView() {
        stopThreadShow = true;
        try {
            windowManager.removeView(mFloatingView);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            windowManager.removeView(viewMenuFourBotton);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            windowManager.removeView(viewMenuFourRight);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            windowManager.removeView(viewMenuFourTop);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            windowManager.removeView(viewMenuFourLeft);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            windowManager.removeView(viewFrame);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            viewCamera.closeCamera();
            windowManager.removeView(viewCamera);
            viewCamera = null;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the recording from the service side. It re-attaches the widget, which may have been
     * hidden by "setting_hide_window", restores the idle icon and the menu icons, and reposts the
     * idle foreground notification. It then posts a sticky EventStopRecorder with the stop status.
     * Setting TYPE_STOP also ends the runThreadCountTime loop.
     */
    private void stopRecorder() {
        Log.d(TAG, "stopRecorder");
        try {
            // The widget may already be attached; the resulting error is ignored.
            windowManager.addView(mFloatingView, paramsHome);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        viewHomeWidget.tvTimeValue.setVisibility(View.GONE);
        viewHomeWidget.viewShow.setVisibility(View.VISIBLE);
        setViewHomeWidgetShow();
        typeShowWidget = TYPE_SHOW_WIDGET_SHOW;
        statusRecoder = EventStopRecorder.TYPE_STOP;
        changeButtonIconMenu();
        setTouchWindowManager();
        startForegroundService();
        EventBus.getDefault().postSticky(new EventStopRecorder(statusRecoder, false));
    }

    /**
     * All four menus are updated, because any of them may be the next one shown. The default
     * branch covers TYPE_STOP and any other value.
     */
    private void changeButtonIconMenu() {
        Log.d(TAG, "changeButtonIconMenu: " + statusRecoder);
        switch (statusRecoder) {
            default:
                viewMenuFourLeft.btnRecord.setImageResource(R.drawable.ic_record_24dp);
                viewMenuFourLeft.btnHome.setImageResource(R.drawable.ic_home_24dp);
                viewMenuFourTop.btnRecord.setImageResource(R.drawable.ic_record_24dp);
                viewMenuFourTop.btnHome.setImageResource(R.drawable.ic_home_24dp);
                viewMenuFourRight.btnRecord.setImageResource(R.drawable.ic_record_24dp);
                viewMenuFourRight.btnHome.setImageResource(R.drawable.ic_home_24dp);
                viewMenuFourBotton.btnRecord.setImageResource(R.drawable.ic_record_24dp);
                viewMenuFourBotton.btnHome.setImageResource(R.drawable.ic_home_24dp);
                break;
            case EventStopRecorder.TYPE_START:
                viewMenuFourLeft.btnRecord.setImageResource(R.drawable.ic_pause_24dp);
                viewMenuFourLeft.btnHome.setImageResource(R.drawable.ic_stop_24dp);
                viewMenuFourTop.btnRecord.setImageResource(R.drawable.ic_pause_24dp);
                viewMenuFourTop.btnHome.setImageResource(R.drawable.ic_stop_24dp);
                viewMenuFourRight.btnRecord.setImageResource(R.drawable.ic_pause_24dp);
                viewMenuFourRight.btnHome.setImageResource(R.drawable.ic_stop_24dp);
                viewMenuFourBotton.btnRecord.setImageResource(R.drawable.ic_pause_24dp);
                viewMenuFourBotton.btnHome.setImageResource(R.drawable.ic_stop_24dp);
                break;
            case EventStopRecorder.TYPE_PAUSE:
                viewMenuFourLeft.btnRecord.setImageResource(R.drawable.ic_play_24dp);
                viewMenuFourLeft.btnHome.setImageResource(R.drawable.ic_stop_24dp);
                viewMenuFourTop.btnRecord.setImageResource(R.drawable.ic_play_24dp);
                viewMenuFourTop.btnHome.setImageResource(R.drawable.ic_stop_24dp);
                viewMenuFourRight.btnRecord.setImageResource(R.drawable.ic_play_24dp);
                viewMenuFourRight.btnHome.setImageResource(R.drawable.ic_stop_24dp);
                viewMenuFourBotton.btnRecord.setImageResource(R.drawable.ic_play_24dp);
                viewMenuFourBotton.btnHome.setImageResource(R.drawable.ic_stop_24dp);
                break;
        }
    }


    /**
     * Example: a 1080 x 2280 portrait screen gives sizeViewCameraMax 930 and sizeViewCameraMin
     * 232, since 930 / 4 truncates.
     */
    private void getSizeScreen() {
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        WIDTH_SCREEN = point.x;
        HEIGTH_SCREEN = point.y;
        if (WIDTH_SCREEN < HEIGTH_SCREEN) {
            sizeViewCameraMax = WIDTH_SCREEN - 150;
            sizeViewCameraMin = sizeViewCameraMax / 4;
        } else {
            sizeViewCameraMax = HEIGTH_SCREEN - 150;
            sizeViewCameraMin = sizeViewCameraMax / 4;
        }
    }

    /**
     * Posts the idle notification and makes the service foreground. Its small layout has home,
     * record, capture, camera and close buttons, each with its own request code. A fresh
     * smallViewNotifi is also prepared, so a later updateNotification starts from a clean layout.
     */
    private void startForegroundService() {
        Log.d(TAG, "startForegroundService");
        RemoteViews smallView = new RemoteViews(getPackageName(), R.layout.custom_notification_small);
        smallViewNotifi = new RemoteViews(getPackageName(), R.layout.custom_notification_recoder);

        Intent intentLeft = new Intent(this, MainActivity.class);
        // The action string "left" and the clear-top flags go to MainActivity, and the same intent
        // serves as the notification's content intent.
        intentLeft.setAction("left");
        intentLeft.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        smallView.setOnClickPendingIntent(R.id.home_small_notification, PendingIntent.getActivity(this, 1002, intentLeft,
                PendingIntent.FLAG_CANCEL_CURRENT));

        Intent intentRecoder = new Intent(this, ChatHeadService.class);
        intentRecoder.setAction(ACTION_RECODER);
        smallView.setOnClickPendingIntent(R.id.recorder_small_notification, PendingIntent.getService(this, 10005, intentRecoder,
                PendingIntent.FLAG_CANCEL_CURRENT));

        Intent intentCapture = new Intent(this, ChatHeadService.class);
        intentCapture.setAction(ACTION_CAPTURE);
        smallView.setOnClickPendingIntent(R.id.capture_small_notification, PendingIntent.getService(this, 1007, intentCapture,
                PendingIntent.FLAG_CANCEL_CURRENT));

        Intent intentEye = new Intent(this, ChatHeadService.class);
        intentEye.setAction(ACTION_EYE_VIEW);
        smallView.setOnClickPendingIntent(R.id.eye_small_notification, PendingIntent.getService(this, 1009, intentEye,
                PendingIntent.FLAG_CANCEL_CURRENT));

        Intent intentStop = new Intent(this, ChatHeadService.class);
        intentStop.setAction(ACTION_CLOSE);
        smallView.setOnClickPendingIntent(R.id.close_small_notification, PendingIntent.getService(this, 1011, intentStop,
                PendingIntent.FLAG_CANCEL_CURRENT));

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1012, intentLeft,
                PendingIntent.FLAG_CANCEL_CURRENT);

        if (notificationManager == null){
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(notificationManager.getNotificationChannel(STR_ID_NOTIFI) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(STR_ID_NOTIFI, STR_ID_NOTIFI, NotificationManager.IMPORTANCE_DEFAULT);
                // A zero-length pattern with vibration enabled and no sound gives a silent channel
                // that does not buzz.
                notificationChannel.setVibrationPattern(new long[]{0});
                notificationChannel.enableVibration(true);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        builder = new NotificationCompat.Builder(this, STR_ID_NOTIFI)
                .setSmallIcon(R.drawable.ic_video_24dp)
                .setAutoCancel(true)
                .setCustomContentView(smallView);

        builder.setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }
        Notification notification = builder.build();
        // As in updateNotification, this assignment drops the auto-cancel flag and keeps the
        // notification ongoing.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        startForeground(NOTIFICATION_ID, notification);

    }

    /**
     * Restarts the 1500 ms fade timer. Removing pending callbacks first leaves at most one fade
     * queued, however often this runs.
     */
    public void applyAlpha() {
        Log.d("@@", "Apply alpha");
        alphaHandler.removeCallbacks(alphaRunnable);
        alphaHandler.postDelayed(alphaRunnable, 1500);
    }

    /**
     * Stops a running fade animation and the pending timer. isBind false also returns the widget
     * to full size and opacity at once.
     */
    public void clearAlpha(boolean isBind) {
        Log.d("@@", "Clear alpha");
        viewHomeWidget.clearAnimation();
        viewHomeWidget.animate().cancel();
        alphaHandler.removeCallbacks(alphaRunnable);
        if (!isBind) {
            setViewHomeWidgetShow();
        }
    }

    /**
     * Creates every overlay view. The widget goes into a FloatingView whose size and over-margin
     * are scaled from dp, and that view is registered with FloatingViewManager. Touch down cancels
     * the fade, touch up schedules it, and a drag closes an open menu. paramsHome is then taken
     * from the floating view itself.
     */
    private void initWidgets() {
        Log.d(TAG, "initWidgets");
        createWidgeted = true;
        BaseParams baseParams = new BaseParams();
        viewHomeWidget = new ViewHomeWidget(context);
        viewMenuFourBotton = new ViewMenuFourBotton(context);
        viewMenuFourRight = new ViewMenuFourRight(context);
        viewMenuFourTop = new ViewMenuFourTop(context);
        viewMenuFourLeft = new ViewMenuFourLeft(context);
        viewCountTime = new ViewCountTime(context);
        viewFrame = new ViewFrame(context);
        viewFrame.setWeightSum(1f);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        mFloatingView = new FloatingView(this);
        mFloatingView.setOnMyTouchListener(new FloatingView.OnMyTouchListener() {
            @Override
            public void onTouchDown() {
                Log.d("@@", "FloatingView onTouchDown");
                clearAlpha(false);
            }

            @Override
            public void onTouchUp() {
                applyAlpha();
            }

            @Override
            public void onMove() {
                // Dragging with a menu open closes it. isPause true skips the fade scheduling,
                // since onTouchUp does that when the drag ends.
                if (typeShowWidget == TYPE_SHOW_WIDGET_MENU) {
                    removeViewMenu(true);
                    typeShowWidget = TYPE_SHOW_WIDGET_SHOW;
                }
            }
        });
        mFloatingView.addView(viewHomeWidget);
        viewHomeWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping toggles the menu. When the timer is visible, the menu opens with the
                // timer kept in place of the icon.
                if (typeShowWidget == TYPE_SHOW_WIDGET_MENU) {
                    removeViewMenu(false);
                    typeShowWidget = TYPE_SHOW_WIDGET_SHOW;
                } else if (typeShowWidget == TYPE_SHOW_COUNT_TIME) {
                    checkShowMenuWidget(true);
                    setTouchWindowManager();
                } else {
                    checkShowMenuWidget(false);
                    setTouchWindowManager();
                }
                Log.d("##", "viewHomeWidget click " + typeShowWidget);
            }
        });
        mFloatingViewManager = new FloatingViewManager(this, this);
        mFloatingViewManager.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
        mFloatingViewManager.setActionTrashIconImage(R.drawable.ic_trash_action);
        final FloatingViewManager.Options options = new FloatingViewManager.Options();
        options.overMargin = (int) (FLOATING_VIEW_MARGIN_DP * metrics.density);
        options.floatingViewHeight = (int) (FLOATING_VIEW_SIZE_DP * metrics.density);
        options.floatingViewWidth = (int) (FLOATING_VIEW_SIZE_DP * metrics.density);
        // The floating view is added here, so later code can update or remove it from
        // windowManager.
        this.mFloatingViewManager.addViewToWindow(mFloatingView, options);
        getSizeScreen();
        viewHomeWidget.tvTimeValue.setVisibility(View.GONE);
        // load lai vi tri params
        paramsHome = mFloatingView.getWindowLayoutParams();

        Log.d(TAG, "initWidgets " + paramsHome.x + " " + paramsHome.y);
        paramsMenu = baseParams.create();
        paramsFrame = baseParams.create();
        paramViewCamera = baseParams.create();
        paramsFrame.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        paramsFrame.width = WindowManager.LayoutParams.MATCH_PARENT;
        paramsFrame.height = WindowManager.LayoutParams.MATCH_PARENT;
        paramsFrame.x = 0;
        paramsFrame.y = 0;
        paramViewCamera.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // The menu params start off screen at -100,-100.
        paramsMenu.x = -100;
        paramsMenu.y = -100;
        // Zero specs mean MeasureSpec.UNSPECIFIED, so the widget measures at its natural size.
        viewHomeWidget.measure(0, 0);
        viewHomeWidget.getMeasuredHeight();
        viewHomeWidget.viewShow.setVisibility(View.VISIBLE);
        // Every menu and the frame are attached once and removed again. A missing overlay token
        // (BadTokenException) or a bad removal (IllegalArgumentException) is caught so creation
        // carries on.
        try {
            windowManager.addView(viewMenuFourLeft, paramsMenu);
            windowManager.addView(viewMenuFourTop, paramsMenu);
            windowManager.addView(viewMenuFourRight, paramsMenu);
            windowManager.addView(viewMenuFourBotton, paramsMenu);
            windowManager.addView(viewFrame, paramsFrame);
            windowManager.removeView(viewMenuFourLeft);
            windowManager.removeView(viewMenuFourTop);
            windowManager.removeView(viewMenuFourRight);
            windowManager.removeView(viewMenuFourBotton);
            windowManager.removeView(viewFrame);
            windowManager.updateViewLayout(mFloatingView, paramsHome);
            Log.d(TAG, "initWidgets " + paramsHome.x + " " + paramsHome.y);
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalArgumentException ex) {

        }
        // The icon width exists only after layout, so it is read in a runnable posted to the view.
        viewHomeWidget.viewShow.post(new Runnable() {
            @Override
            public void run() {
                sizeViewHome = viewHomeWidget.viewShow.getWidth();
            }
        });
        typeShowWidget = TYPE_SHOW_WIDGET_SHOW;
        setTouchWindowManager();
        timeOnTouch = System.currentTimeMillis();
    }

    /**
     * Slides the widget toward the chosen edge on a background thread, 2 px about every
     * millisecond, posting each step to the main thread. It stops at the edge, when isStopMove is
     * set, or when the moved coordinate drops below -50. A hidden widget may pass the right or
     * bottom edge by up to 15 px.
     */
    private void moveParams(int typeMove) {
        move = new Thread() {
            @Override
            public void run() {
                super.run();
                int temp = 1;
                while (temp >= -50) {
                    try {
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (isStopMove) return;
                    switch (typeMove) {
                        case MOVE_TO_TOP:
                            if (paramsHome.y <= 0) return;
                            paramsHome.y = paramsHome.y - 2;
                            temp = paramsHome.y;
                            break;
                        case MOVE_TO_BOTTON:
                            if (typeShowWidget == TYPE_SHOW_WIDGET_HIDE) {
                                if (paramsHome.y >= HEIGTH_SCREEN - viewHomeWidget.getHeight() - statusBarHeight + 15)
                                    return;
                            } else if (paramsHome.y >= HEIGTH_SCREEN - viewHomeWidget.getHeight() - statusBarHeight)
                                return;
                            paramsHome.y = paramsHome.y + 2;
                            temp = paramsHome.y;
                            break;
                        case MOVE_TO_LEFT:
                            if (paramsHome.x <= 0) return;
                            paramsHome.x = paramsHome.x - 2;
                            temp = paramsHome.x;
                            break;
                        case MOVE_TO_RIGHT:
                            if (typeShowWidget == TYPE_SHOW_WIDGET_HIDE) {
                                if (paramsHome.x > WIDTH_SCREEN - viewHomeWidget.getWidth() + 15)
                                    return;
                            } else if (paramsHome.x >= WIDTH_SCREEN - viewHomeWidget.getWidth()) return;
                            paramsHome.x = paramsHome.x + 2;
                            temp = paramsHome.x;
                            break;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                windowManager.updateViewLayout(mFloatingView, paramsHome);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }
        };
        move.start();
    }

    /**
     * Returns the direction of the nearest screen edge from the widget's top-left corner. Ties go
     * to top and bottom over left and right. Example: 1080 x 2000 at (100, 1800): the left gap is
     * 100 and the bottom gap 200, so the result is MOVE_TO_LEFT.
     */
    private int checkLocationParam() {
        int moveTo = 0;
        float disTance1 = paramsHome.x;
        float disTance2 = WIDTH_SCREEN - paramsHome.x;
        float disTance3 = paramsHome.y;
        float disTance4 = HEIGTH_SCREEN - paramsHome.y;
        if (disTance1 <= disTance2) {
            if (disTance3 <= disTance4) {
                if (disTance3 <= disTance1) {
                    moveTo = MOVE_TO_TOP;
                } else {
                    moveTo = MOVE_TO_LEFT;
                }
            } else {
                if (disTance4 <= disTance1) {
                    moveTo = MOVE_TO_BOTTON;
                } else {
                    moveTo = MOVE_TO_LEFT;
                }
            }
        } else {
            if (disTance3 <= disTance4) {
                if (disTance3 <= disTance2) {
                    moveTo = MOVE_TO_TOP;
                } else {
                    moveTo = MOVE_TO_RIGHT;
                }
            } else { // right
                if (disTance4 <= disTance2) {
                    moveTo = MOVE_TO_BOTTON;
                } else {
                    moveTo = MOVE_TO_RIGHT;
                }
            }
        }
        return moveTo;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // Windows are removed before super.onDestroy. Unregistering afterwards stops bus events
        // from reaching a destroyed service.
        destroyWidgets();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFinishFloatingView() {
        // Called when the floating view is finished; the service stops and every overlay is
        // removed.
        stopSelf();
        Log.d(TAG, "onFinishFloatingView");
        clearAllView();
        createWidgeted = false;
    }

    @Override
    public void onTouchFinished(boolean isFinishing, int x, int y) {
        // Only logs where the touch ended.
        if (isFinishing) {
            Log.d(TAG, "onTouchFinished true");
        } else {
            Log.d(TAG, "onTouchFinished " + x + " " + y);
        }
    }


    /**
     * Called when the service is destroyed.
     */
    private void destroyWidgets() {
        // The manager detaches the views it added, then clearAllView removes the rest, catching
        // errors for views already gone.
        if (mFloatingViewManager != null) {
            mFloatingViewManager.removeAllViewToWindow();
            mFloatingViewManager = null;
        }
        clearAllView();
        createWidgeted = false;
    }

    /**
     * Builds a minimum-priority ongoing service notification on the channel named by the
     * default_floatingview_channel_id resource.
     */
    static private Notification createNotification(Context context) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, context.getString(R.string.default_floatingview_channel_id));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_video_24dp);
        builder.setContentTitle(context.getString(R.string.chathead_content_title));
        builder.setContentText(context.getString(R.string.content_text));
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);

        return builder.build();
    }

    public void gotoMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        // A service context has no task, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Handles menu taps delivered on the main thread. Each tap first closes the menu, then acts on
     * actionValue.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkClickViewMenu(EventAction event) {
        if (event == null) return;
        removeViewMenu(false);
        Log.d(TAG, "checkClickViewMenu " + event.actionValue + " " + statusRecoder);
        switch (event.actionValue) {
            case "action_eye":
                if (requestPermission()) {
                    if (viewCamera == null) {
                        viewCamera = new ViewCamera(context);
                        getSizeScreen();
                        paramViewCamera.x = VIEW_CAMERA_PADDING;
                        // Same camera toggle as ACTION_EYE_VIEW, except that the start height
                        // comes from the _100sdp dimension.
                        paramViewCamera.y = HEIGTH_SCREEN - (int) getResources().getDimension(R.dimen._100sdp) - VIEW_CAMERA_PADDING - statusBarHeight;
                        paramViewCamera.gravity = Gravity.BOTTOM | Gravity.LEFT;
                        windowManager.addView(viewCamera, paramViewCamera);
                        setTouchWindowManager();
                    } else {
                        viewCamera.closeCamera();
                        windowManager.removeView(viewCamera);
                        viewCamera = null;
                        setTouchWindowManager();
                    }
                }

                break;
            case "action_capture":
                captureScreen();
                break;
            case "action_home":
                // The home button opens the app when idle, and stops the recording when one is
                // running or paused.
                if (statusRecoder != EventStopRecorder.TYPE_START && statusRecoder != EventStopRecorder.TYPE_PAUSE)
                    gotoMainActivity();
                else
                    stopRecorder();
                break;
            case "action_record":
                // The record button cycles the state: running pauses, paused resumes as a
                // continued segment, and idle starts a new recording.
                if (statusRecoder == EventStopRecorder.TYPE_START) { //pause
                    pauseRecorder();
                    changeButtonIconMenu();
                } else if (statusRecoder == EventStopRecorder.TYPE_PAUSE) { // continue
                    statusRecoder = EventStopRecorder.TYPE_START;
                    updateNotification(false);
                    changeButtonIconMenu();
                    startRecorder(true);
                } else {
                    startRecorder(false);
                }
                break;
        }
    }

    /**
     * Returns true when nothing is missing, or below Android M, where permissions are granted at
     * install time. Otherwise it collects the missing permissions (audio only when
     * "setting_audio_record" is on, plus storage and camera), posts them as a sticky event, opens
     * ActivityRequestPermission and returns false.
     */
    public boolean requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<>();
            if (sharedPreferenceUtils.getBoolean("setting_audio_record")
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (permissions.isEmpty()) return true;
            // Sticky, so the activity receives the list once it registers, even though it starts
            // after the post.
            EventBus.getDefault().postSticky(new EventPermissionToActivity(130, permissions, null));
            Intent intent = new Intent(context, ActivityRequestPermission.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Log.d("##", "starActivity: ActivityRequestPermission EventPermissionToActivity");
        } else {
            return true;
        }
        return false;
    }

    /**
     * The screenshot notification's share or delete action has run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkRemovePopupNotification(EventRemovePopupNotification event) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ID_POPUP_NOTIFI);
    }

    /**
     * Removes the camera overlay when the event asks for it and the overlay is showing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkCloseViewCamera(EventCloseViewCamera event) {
        if (event == null) return;
        if (event.isClose()) {
            if (viewCamera != null) {
                viewCamera.closeCamera();
                windowManager.removeView(viewCamera);
                viewCamera = null;
                setTouchWindowManager();
            }
        }
    }

    /**
     * Handles only merges of recorder segments. An empty VmPolicy drops any StrictMode VM checks,
     * then the segment files are deleted and the list cleared so the next recording starts empty.
     * On success the merged file is previewed and the file lists reload; on failure a toast
     * appears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkMergeVideo(EventSuccessMergeVideo event) {
        if (event == null || event.getTypeTranfer() != EventSuccessMergeVideo.TYPE_MERGE_RECODER)
            return;
        Log.d(TAG, "checkMergeVideo " + event.getTypeTranfer());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        BaseAction.deleteBA(context, null, lstFilePath);
        lstFilePath.clear();
        if (event.isSuccess()) {
            showDialogPreview(event.getPathFile());
            EventBus.getDefault().post(new EventReloadFile(true, EventReloadFile.TYPE_VIDEO));
        } else {
            Toast.makeText(context, getString(R.string.merge_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sticky subscriber for recorder status. The event is removed at the end, so it is not
     * delivered again on a later registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void checkChangeStatusRecorder(EventStatusRecorder eventStatusRecorder) {
        if (eventStatusRecorder == null) return;
        switch (eventStatusRecorder.getStatus()) {
            case EventStatusRecorder.STATUS_START:
                removeViewMenu(false);
                // A start with the pause flag resumes a paused recording without a countdown. The
                // timer thread from the first start keeps running through a pause, so none is
                // started here.
                if (eventStatusRecorder.isPause())
                    startNotCountDown();
                else {
                    // A new recording closes the app's own screen unless the user keeps it open.
                    EventBus.getDefault().post(new EventCloseApp(!sharedPreferenceUtils.getBoolean("setting_dont_close_app")));
                    // A countdown value such as "3s" splits to "3", giving three steps. Each step
                    // shows its number for 700 ms and hides it for 300 ms before the recorder is
                    // told to start.
                    String timeCoutDown = sharedPreferenceUtils.getString("setting_countdown");
                    if (timeCoutDown.contains("s")) {
                        Log.d(TAG, "checkChangeStatusRecorder: contains s");
                        try {
                            // The widget makes way for the full-screen countdown view; errors from
                            // views already in or out of the window are ignored.
                            windowManager.removeView(mFloatingView);
                            windowManager.addView(viewCountTime, paramsFrame);
                        } catch (IllegalStateException | IllegalArgumentException e) {

                        }
                        // A one-element array lets the anonymous thread decrement the count while
                        // the posted runnables read it.
                        final int[] remainingSeconds = {Integer.parseInt(timeCoutDown.split("s")[0])};
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                while (remainingSeconds[0] > 0) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            viewCountTime.setVisibility(View.VISIBLE);
                                            viewCountTime.setCountTime(remainingSeconds[0]);

                                        }
                                    });
                                    try {
                                        sleep(700);

                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                viewCountTime.setCountTime(remainingSeconds[0] - 1);
                                                viewCountTime.setVisibility(View.GONE);
                                            }
                                        });
                                        sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    remainingSeconds[0]--;
                                }
                                EventBus.getDefault().post(new EventStartRecorder(true));
                                // With "setting_shake_close" on, a shake stops a running
                                // recording. The previous listener is unregistered before the new
                                // one starts.
                                boolean shakeClose = sharedPreferenceUtils.getBoolean("setting_shake_close");
                                if (shakeClose) {
                                    Shake.ShakeListener shakeListener = new Shake.ShakeListener() {
                                        @Override
                                        public void hearShake() {
                                            if (RecorderScreen.recording && shakeClose) {
                                                stopRecorder();
                                                BaseAction.playVibrator(context);
                                            }
                                        }
                                    };
                                    SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                                    mSensorManager.unregisterListener(mShake);
                                    mShake = new Shake(shakeListener);
                                    mShake.start(mSensorManager);
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With "setting_hide_window" on, the recording runs with
                                        // no overlays; otherwise the widget returns showing the
                                        // timer and then shrinks to its hidden look.
                                        boolean hasHideView = sharedPreferenceUtils.getBoolean("setting_hide_window");
                                        if (hasHideView) {
                                            clearAllView();
                                            statusRecoder = EventStopRecorder.TYPE_START;
                                            changeButtonIconMenu();
                                            updateNotification(false);
                                        } else {
                                            setViewHomeWidgetShow();
                                            try {
                                                windowManager.removeView(viewCountTime);
                                                windowManager.addView(mFloatingView, paramsHome);
                                            } catch (IllegalStateException e) {
                                                e.printStackTrace();
                                            }

                                            viewHomeWidget.tvTimeValue.setVisibility(View.VISIBLE);
                                            viewHomeWidget.viewShow.setVisibility(View.GONE);
                                            statusRecoder = EventStopRecorder.TYPE_START;
                                            typeShowWidget = TYPE_SHOW_COUNT_TIME;
                                            Log.d(TAG, "changeButtonIconMenu: ");
                                            runThreadCountTime();
                                            updateNotification(false);
                                            changeButtonIconMenu();
                                            setTouchWindowManager();
                                            setViewHomeWidgetHide();
                                        }
                                    }
                                });
                            }
                        }.start();
                    } else {
                        // Without a countdown, recording starts at once and the timer thread
                        // starts with it.
                        startNotCountDown();
                        runThreadCountTime();
                    }
                }
                break;
            case EventStatusRecorder.STATUS_STOP:
                // lstFilePath is non-empty only after a pause. If recording continued after the
                // last pause, the final segment is appended and all are merged. If it stopped
                // while paused, the last pause has already stored the final segment, so a list of
                // two or more is merged and a single segment is previewed directly.
                if (lstFilePath.size() >= 1) {
                    if (isRecoder) {
                        lstFilePath.add(RecorderScreen.filePath);
                        new MergeVideo(context, true, SharedPreferenceUtils.TYPE_FOLDER_RECORDER).execute(lstFilePath);
                    } else {
                        if (lstFilePath.size() > 1) {
                            new MergeVideo(context, true, SharedPreferenceUtils.TYPE_FOLDER_RECORDER).execute(lstFilePath);
                        } else {
                            showDialogPreview(lstFilePath.get(0));
                            lstFilePath.clear();
                            Log.d(TAG, "check Change Status Recorder");
                            EventBus.getDefault().post(new EventReloadFile(true, EventReloadFile.TYPE_VIDEO));
                        }
                    }
                } else {
                    // No pause: the single file is previewed and announced to the media scanner.
                    showDialogPreview(RecorderScreen.filePath);
                    Log.d("##", "STATUS_STOP " + RecorderScreen.filePath);
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                            Uri.fromFile(new File(RecorderScreen.filePath))));
                    EventBus.getDefault().post(new EventReloadFile(true, EventReloadFile.TYPE_VIDEO));
                }
                // Then, as in stopRecorder, the widget, state, icons and idle notification are
                // restored, and the shake listener is released.
                try {
                    windowManager.addView(mFloatingView, paramsHome);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                viewHomeWidget.tvTimeValue.setVisibility(View.GONE);
                viewHomeWidget.viewShow.setVisibility(View.VISIBLE);
                setViewHomeWidgetShow();
                Log.d(TAG, "check Change Status Recorder: 1");
                typeShowWidget = TYPE_SHOW_WIDGET_SHOW;
                statusRecoder = EventStopRecorder.TYPE_STOP;
                changeButtonIconMenu();
                startForegroundService();
                setTouchWindowManager();
                isRecoder = false;
                ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(mShake);
                break;
            case EventStatusRecorder.STATUS_PAUSE:
                // A pause leaves the stored segments for the stop or resume that follows.
                isRecoder = false;
                break;

        }
        EventBus.getDefault().removeStickyEvent(eventStatusRecorder);
    }

    /**
     * With "setting_tat_de_xuat" on, no preview appears. Otherwise constructing a PreviewDialog is
     * all that happens here; no reference is kept.
     */
    private void showDialogPreview(String pathFile) {
        if (sharedPreferenceUtils.getBoolean("setting_tat_de_xuat")) return;
        new PreviewDialog(this, pathFile);
    }

    /**
     * Counts recording time on a background thread until statusRecoder becomes TYPE_STOP. While
     * running, the counter rises once per 1000 ms of sleep; while paused, the text blinks (blank
     * for 400 ms, shown for 600 ms) and the counter holds. For example, 65 elapsed seconds are
     * handed to AppUtils.changeCountTimeToString.
     */
    private void runThreadCountTime() {
        final int[] elapsedSeconds = {0};
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (statusRecoder != EventStopRecorder.TYPE_STOP) {
                    final String timeValue = AppUtils.changeCountTimeToString(elapsedSeconds[0]);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            viewHomeWidget.tvTimeValue.setText(timeValue);
                            viewHomeWidget.viewShow.setVisibility(View.GONE);
                            viewHomeWidget.tvTimeValue.setVisibility(View.VISIBLE);
                        }
                    });
                    try {
                        if (statusRecoder == EventStopRecorder.TYPE_PAUSE) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    viewHomeWidget.tvTimeValue.setText("");
                                }
                            });
                            sleep(400);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    viewHomeWidget.tvTimeValue.setText(timeValue);
                                }
                            });
                            sleep(600);
                        } else {
                            sleep(1000);
                            elapsedSeconds[0]++;
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Starts the recorder immediately. It then either clears every overlay ("setting_hide_window")
     * or re-attaches the widget showing the timer. Both branches set TYPE_START, the pause
     * notification and the pause icons. isRecoder is set last, marking a segment as in progress
     * for the stop handling.
     */
    private void startNotCountDown() {
        EventBus.getDefault().post(new EventStartRecorder(true));
        boolean hasHideView = sharedPreferenceUtils.getBoolean("setting_hide_window");
        if (hasHideView) {
            clearAllView();
            statusRecoder = EventStopRecorder.TYPE_START;
            changeButtonIconMenu();
            updateNotification(false);
        } else {
            try {
                // The widget may already be attached; that error is ignored.
                windowManager.addView(mFloatingView, paramsHome);
            }catch(Exception e){

            }

            viewHomeWidget.tvTimeValue.setVisibility(View.VISIBLE);
            viewHomeWidget.viewShow.setVisibility(View.GONE);
            setViewHomeWidgetShow();
            statusRecoder = EventStopRecorder.TYPE_START;
            typeShowWidget = TYPE_SHOW_COUNT_TIME;
            Log.d(TAG, "startNotCountDown");
            updateNotification(false);
            changeButtonIconMenu();
            setTouchWindowManager();
        }
        boolean shakeClose = sharedPreferenceUtils.getBoolean("setting_shake_close");
        // Same shake-to-stop setup as the countdown path, replacing any listener left from an
        // earlier segment.
        if (shakeClose) {
            Shake.ShakeListener shakeListener = new Shake.ShakeListener() {
                @Override
                public void hearShake() {
                    if (RecorderScreen.recording && shakeClose) {
                        stopRecorder();
                        BaseAction.playVibrator(context);
                    }
                }
            };
            SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mSensorManager.unregisterListener(mShake);
            mShake = new Shake(shakeListener);
            mShake.start(mSensorManager);
        }


        isRecoder = true;
    }

    /* set alpha, scale, margin cho icon khi mac dinh */
    private void setViewHomeWidgetShow() {
        Log.d("@@", "setViewHomeWidgetShow");
        viewHomeWidget.setAlpha(1.0f);
        viewHomeWidget.setScaleX(1.0f);
        viewHomeWidget.setScaleY(1.0f);
        // An over-margin of zero lets the full-size widget sit flush with the screen edge.
        mFloatingView.setOverMargin(AppUtils.convertDpToPixel(this, 0.0f));
        mFloatingView.refreshLimitRect();
    }

    /* set alpha, scale, margin cho icon khi su dung he thong */
    private void setViewHomeWidgetHide() {
        // When the shrink and fade end, the widget gets a 12 dp over-margin back and is moved to
        // the nearest edge from its current position.
        viewHomeWidget.animate().alpha(ALPHA_HIDE).scaleX(SCALE_HIDE).scaleY(SCALE_HIDE).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mFloatingView.setOverMargin(AppUtils.convertDpToPixel(ChatHeadService.this, FLOATING_VIEW_MARGIN_DP));
                mFloatingView.refreshLimitRect();
                mFloatingView.moveToEdge(paramsHome.x, paramsHome.y, true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

}
