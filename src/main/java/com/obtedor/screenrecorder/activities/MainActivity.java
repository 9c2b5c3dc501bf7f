/*
 * Hosts the main screen, where a bottom bar swaps the videos, screenshots and settings fragments
 * into one container and a side drawer offers policy, rate and share actions. onCreate selects the
 * home tab and then runs init, which either just shows home for an Edit-action intent or runs the
 * first-run and permission flow in initPermission. Results of permission and capture requests
 * arrive in requestSuccess, registered in init as the BaseActivity.SuccessPermission callback.
 * requestSuccess starts ChatHeadService once overlay and other permissions are granted and hands
 * capture results to CaptureScreen and RecorderScreen. The 'first_open' preference, written by
 * setFileFirst and read by checkFirstOpen, decides whether defaults are written and which tab
 * follows a grant. EventBus subscribers, registered only between onStart and onStop, can switch to
 * home or close the activity.
 */
package com.obtedor.screenrecorder.activities;

import android.app.ActivityManager;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.ui.AppBarConfiguration;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.adlib.AdmobUtils;
import com.obtedor.screenrecorder.adlib.FbAdsUtil;
import com.obtedor.screenrecorder.floatingview.ChatHeadService;
import com.obtedor.screenrecorder.model.capture.CaptureScreen;
import com.obtedor.screenrecorder.model.event.EventCloseApp;
import com.obtedor.screenrecorder.model.event.EventShowFragmentEdit;
import com.obtedor.screenrecorder.model.event.EventShowWidget;
import com.obtedor.screenrecorder.model.recoder.RecorderScreen;
import com.obtedor.screenrecorder.ui.home.HomeFragment;
import com.obtedor.screenrecorder.ui.screenshots.ScreenshotFragment;
import com.obtedor.screenrecorder.ui.settings.SettingsFragment;
import com.obtedor.screenrecorder.utils.AppUtils;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own permission-result callback, set in init, and as the drawer's item listener, set
 * in onCreate.
 */
public class MainActivity extends BaseActivity
        implements BaseActivity.SuccessPermission,
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Compared with the inherited indexRequestPermission when request code 83 succeeds: 0 reopens
     * the home tab and 1 reopens the screenshot tab.
     */
    private static final int INDEX_FRAGMENT_LIB_VIDEO = 0;
    private static final int INDEX_FRAGMENT_LIB_IMAGE = 1;
    private static final int INDEX_FRAGMENT_EDIT = 2;
    private static final int INDEX_FRAGMENT_SETTING = 3;
    /**
     * When the activity is launched with this intent action, init selects the home tab and skips
     * initPermission.
     */
    public static final String TYPE_EDIT_FM = "Edit";
    private AppBarConfiguration mAppBarConfiguration;

    /**
     * Armed by the first back press on the home tab and cleared 2100 ms later; a second press
     * while it is set exits through showGoodBye.
     */
    private boolean backPressed;
    private BottomNavigationView navView;
    private SharedPreferenceUtils sharedPreferenceUtils;

    private Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    /**
     * True between onResume and onPause; checkCloseApp finishes the activity only while it is set.
     */
    private boolean isActivityShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPreferenceUtils = new SharedPreferenceUtils(this);
        navView = findViewById(R.id.nav_view);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        TextView tvTitle = findViewById(R.id.tvTitle);
        // This is the same view as navView, so both references drive the same bottom bar.
        BottomNavigationView bottomNavigationView = findViewById(R.id.nav_view);
        // Each tab builds a new fragment instance and replaces the container with it, and the
        // title text follows the chosen tab.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        HomeFragment homeFragment = new HomeFragment();
                        loadFragment(homeFragment);
                        tvTitle.setText(R.string.videos);
                        return true;

                    case R.id.navigation_screenshot:
                        ScreenshotFragment screenshotFragment = new ScreenshotFragment();
                        loadFragment(screenshotFragment);
                        tvTitle.setText(R.string.screenshot);
                        return true;

                    case R.id.navigation_settings:
                        SettingsFragment settingsFragment = new SettingsFragment();
                        loadFragment(settingsFragment);
                        tvTitle.setText(R.string.settings);
                        return true;
                }
                // Unknown ids return false, which tells the bar not to mark the item as selected.
                return false;
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view_slide);
        navigationView.setNavigationItemSelectedListener(this);
        findViewById(R.id.iv_hamburger).setOnClickListener(onClickListener);
        findViewById(R.id.iv_rate).setOnClickListener(onClickListener);
        // Selecting the tab in code fires the listener above, so the videos fragment is loaded
        // before init runs.
        bottomNavigationView.setSelectedItemId(R.id.navigation_home);
        init();
        // allAdUtils is inherited from BaseActivity; the native banner is requested after the
        // permission flow has been started.
        allAdUtils.loadNativeBanner(this);
    }

    /**
     * Shared by the hamburger and rate icons. The hamburger toggles the left drawer: it closes the
     * drawer if it is open and opens it otherwise.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_hamburger:
                    if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                    }
                    break;
                case R.id.iv_rate:
                    AppUtils.rateApp(MainActivity.this, true);
                    break;
            }

        }
    };

    /**
     * Overrides BaseActivity's onClick with an empty body; the toolbar icons are handled by
     * onClickListener instead.
     */
    @Override
    public void onClick(View view) {

    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only menu_rate is handled here; every other item falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_rate:
                AppUtils.rateApp(this, true);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityShow = true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        isActivityShow = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so the @Subscribe methods below receive events only
        // while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void init() {
        setSuccessPermission(this);
        if (getIntent()!=null) {
            if(getIntent().getAction()!=null) {
                if (getIntent().getAction().equals(TYPE_EDIT_FM)) {
                    navView.setSelectedItemId(R.id.navigation_home);
                } else {
                    initPermission();
                }
            }
            else {
                initPermission();
            }
        }
        else {
            initPermission();
        }
    }

    /**
     * Replaces whatever is in nav_host_fragment and pushes an unnamed back-stack entry.
     * onBackPressed here never calls super, so that handler does not pop these entries.
     */
    private void loadFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.nav_host_fragment, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }


    public void initPermission() {
        Log.d("##", "continuesInit " + (checkFirstOpen()) + " " + checkAllPermission());

        // First-run branch, taken while 'first_open' reads false: it writes the default settings,
        // then asks for the overlay permission on Android 6.0 and later. Below 6.0 it marks first
        // open as done and shows the settings tab.
        if (!checkFirstOpen()) {
            settingDefault();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showDialogDrawPermission();
            } else {
                setFileFirst();
                navView.setSelectedItemId(R.id.navigation_settings);
            }
        } else {
            // On later runs with every permission granted, the floating service is started if
            // overlays are allowed, or the overlay permission is requested; home is shown in
            // either case. Missing permissions lead to the all-permission dialog instead.
            if (checkAllPermission()) {
                if (AppUtils.checkOverlayPermission(this)) {
                    // The running check stops action_show_menu from being sent again to a
                    // ChatHeadService that is already running.
                    if (!checkServiceIsRunning()) {
                        Intent service = new Intent(this, ChatHeadService.class);
                        service.setAction("action_show_menu");
                        // ContextCompat uses startForegroundService on Android 8.0 and later and
                        // plain startService below it.
                        ContextCompat.startForegroundService(this, service);
                    }
                } else {
                    showDialogDrawPermission();
                }
                navView.setSelectedItemId(R.id.navigation_home);
            } else {
                showDialogAllPermission();
            }
        }
    }

    /**
     * Marks the first-run flow as done; checkFirstOpen reads the same key.
     */
    private void setFileFirst() {
        Log.d("##", "setFileFirst");
        sharedPreferenceUtils.putBoolean("first_open", true);
    }

    @Override
    public void requestSuccess(int requestCode, boolean ok, Intent data) {
        Log.d("##", "requestSuccess: " + requestCode + " " + ok);
        if (requestCode == CODE_DRAW_PERMISSION) {
            if (ok) {
                // On first run a granted overlay shows settings, then either asks for the
                // remaining permissions or starts the service, and always ends with setFileFirst.
                // On later runs settings is shown only when permissions are still missing.
                if (!checkFirstOpen()) {
                    navView.setSelectedItemId(R.id.navigation_settings);
                    if (!checkAllPermission()) {
                        showDialogAllPermission();
                    } else {
                        if (!checkServiceIsRunning()) {
                            Intent service = new Intent(this, ChatHeadService
                                    .class);
                            service.setAction("action_show_menu");
                            ContextCompat.startForegroundService(this, service);
                        }
                    }
                    setFileFirst();
                } else {
                    //if open app

                    if (!checkAllPermission()) {
                        navView.setSelectedItemId(R.id.navigation_settings);
                        showDialogAllPermission();
                    } else {
                        if (!checkServiceIsRunning()) {
                            Intent service = new Intent(this, ChatHeadService
                                    .class);
                            service.setAction("action_show_menu");
                            ContextCompat.startForegroundService(this, service);
                        }
                    }
                }
                // Posted for every overlay grant; because it is sticky, the event remains held by
                // EventBus for subscribers that register later.
                EventBus.getDefault().postSticky(new EventShowWidget(true));
            }
        }
        if (requestCode == 83) {
            if (ok) {
                // Reopens the tab saved in indexRequestPermission and then sets it to -10, which
                // matches none of the index constants. A refusal shows an error toast and closes
                // the activity.
                switch (indexRequestPermission) {
                    case INDEX_FRAGMENT_LIB_VIDEO:
                        navView.setSelectedItemId(R.id.navigation_home);
                        break;
                    case INDEX_FRAGMENT_LIB_IMAGE:
                        navView.setSelectedItemId(R.id.navigation_screenshot);
                        break;
                }
                indexRequestPermission = -10;
            } else {
                Toast.makeText(this, getString(R.string.authorized_error), Toast
                        .LENGTH_SHORT).show();
                this.finish();
            }
        }
        if (requestCode == CODE_ALL_PERMISSION) {
            if (!ok) {
                Toast.makeText(this, getString(R.string.authorized_error), Toast
                        .LENGTH_SHORT).show();
            } else {
                // Shows settings, then starts the service if overlays are allowed. Otherwise it
                // opens the system overlay-permission screen with a URI built from
                // R.string.packaged and the package name, using request code 123.
                navView.setSelectedItemId(R.id.navigation_settings);
                if (AppUtils.checkOverlayPermission(this)) {
                    if (!checkServiceIsRunning()) {
                        Intent service = new Intent(this, ChatHeadService.class);
                        service.setAction("action_show_menu");
                        ContextCompat.startForegroundService(this, service);
                    }
                } else {
                    Intent intent = new Intent(Settings
                            .ACTION_MANAGE_OVERLAY_PERMISSION, Uri
                            .parse(getString(R.string.packaged, getPackageName()))
                    );
                    startActivityForResult(intent, 123);
                }
            }
            // Runs whether or not the permissions were granted, so the first-run flow is not
            // repeated after a refusal.
            setFileFirst();
        }
        if (requestCode == CODE_CAPTURE) {
            if (ok) {
                // The same result intent is given to both the screenshot and the recording
                // helpers.
                CaptureScreen.setResultData(data);
                RecorderScreen.setIntentData(data);
            }
        }
    }

    public void requestCapturePermission(boolean isCapture) {
        // MediaProjection needs API 21, so older devices return without asking. Otherwise the
        // system capture-consent intent is passed with isCapture to showRequestCapture, and the
        // CODE_CAPTURE branch of requestSuccess stores a granted result.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES
                .LOLLIPOP) {
            return;
        }
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService
                (MEDIA_PROJECTION_SERVICE);
        showRequestCapture(mediaProjectionManager, mediaProjectionManager
                .createScreenCaptureIntent(), isCapture);
    }


    /**
     * Overwrites the setting keys with defaults: resolution from video_res_720, quality and fps
     * from auto, countdown from countdown_3s, and the booleans as listed. It is called only from
     * the first-run branch of initPermission, so later launches keep the user's changes.
     */
    private void settingDefault() {
        Log.d("##", "settingDefault");
        sharedPreferenceUtils.putString("setting_video_res", getString(R.string.video_res_720));
        sharedPreferenceUtils.putString("setting_quality", getString(R.string.auto));
        sharedPreferenceUtils.putString("setting_fps", getString(R.string.auto));
        sharedPreferenceUtils.putBoolean("setting_audio_record", true);
        sharedPreferenceUtils.putBoolean("setting_invert_color", false);
        sharedPreferenceUtils.putBoolean("setting_hide_window", false);
        sharedPreferenceUtils.putBoolean("setting_shake_close", true);
        sharedPreferenceUtils.putBoolean("setting_dont_close_app", true);
        sharedPreferenceUtils.putBoolean("setting_tat_de_xuat", false);
        sharedPreferenceUtils.putString("setting_countdown", getString(R.string.countdown_3s));
    }


    /**
     * Reads the flag that setFileFirst sets to true; false means the first-run flow still has to
     * run.
     */
    private boolean checkFirstOpen() {
        SharedPreferenceUtils sharedPreferenceUtils = new SharedPreferenceUtils(this);
        return sharedPreferenceUtils.getBoolean("first_open");
    }

    /**
     * Matches running services by ChatHeadService's class name. Since API 26 getRunningServices
     * reports only the caller's own services, which still includes this app's ChatHeadService.
     */
    private boolean checkServiceIsRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer
                .MAX_VALUE)) {
            if (ChatHeadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkShowFragmentEdit(EventShowFragmentEdit eventShowFragmentEdit) {
        if (eventShowFragmentEdit != null && eventShowFragmentEdit.isShow()) {
            navView.setSelectedItemId(R.id.navigation_home);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkCloseApp(EventCloseApp eventCloseApp) {
        if (eventCloseApp != null && eventCloseApp.isClose()) {
            if (isActivityShow) {
                this.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("##", "onBackPressed " + backPressed + " " + (navView.getSelectedItemId() ==
                R.id.navigation_home));
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else if (navView.getSelectedItemId() == R.id.navigation_home) {
            if (backPressed) {
                showGoodBye();
                return;
            }
            backPressed = true;
            Snackbar.make(findViewById(R.id.container), getString(R.string.press_again_exit),
                    Snackbar.LENGTH_SHORT).show();
            // The no-argument Handler binds to the UI thread's looper, since this runs on the UI
            // thread; after 2.1 s the flag resets and the next press starts over.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 2100);
        } else {
            navView.setSelectedItemId(R.id.navigation_home);
        }
    }

    /**
     * Tries a full-screen ad from FbAdsUtil, then from AdmobUtils, and stops at the first
     * showAdFull that returns true. If neither does, onAdsClose runs at once.
     */
    private void showGoodBye() {
        AdmobUtils.OnAdsCloseListener listener = new AdmobUtils.OnAdsCloseListener() {
            @Override
            public void onAdsLoaded() {

            }

            @Override
            public void onAdsClose() {
                // finish only schedules destruction, so the startActivity on the next line still
                // runs.
                MainActivity.this.finish();
                startActivity(new Intent(MainActivity.this, GoodbyeActivity.class));
            }
        };
        if (FbAdsUtil.showAdFull(listener)) {

        } else if (AdmobUtils.showAdFull(listener)) {

        } else {
            listener.onAdsClose();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_policy:
                AppUtils.openPolicy(this);
                break;
            case R.id.nav_rate:
                AppUtils.rateApp(this, true);
                break;
            case R.id.nav_share:
                AppUtils.shareApp(this);
                break;
        }
        return false;
    }
}
