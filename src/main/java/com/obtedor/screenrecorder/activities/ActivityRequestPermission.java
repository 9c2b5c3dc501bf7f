/*
 * Runs permission and screen-capture requests on behalf of other components and hands each result
 * back. A component posts a sticky EventBus event; when this activity registers in onStart it
 * receives it, stores the callback, location and permissions or capture intent, and starts the
 * inherited dialog or capture request. onCreate registers this activity as BaseActivity's
 * SuccessPermission, so results come back through requestSuccess, keyed on CODE_ALL_PERMISSION or
 * CODE_CAPTURE. After a permission result it starts ChatHeadService with action_show_menu or opens
 * overlay settings; the shown result paths end in finish.
 */
package com.obtedor.screenrecorder.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.floatingview.ChatHeadService;
import com.obtedor.screenrecorder.model.IResnpondCapture;
import com.obtedor.screenrecorder.model.ISuccessRequestPermission;
import com.obtedor.screenrecorder.model.event.EventPermissionToActivity;
import com.obtedor.screenrecorder.model.event.EventRequestCaptureScreen;
import com.obtedor.screenrecorder.utils.AppUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityRequestPermission extends BaseActivity implements BaseActivity.SuccessPermission {
    /**
     * Request codes that identify the permission and capture requests issued by the private
     * helpers below.
     */
    private static final int REQUEST_CODE_PERMISSION = 140;
    private static final int REQUEST_CODE_CAPTURE_SCREEN = 141;
    ISuccessRequestPermission iSucessRequestPermission;
    ArrayList<String> lstPermission;
    /**
     * Copied from whichever event arrived last and passed back unchanged in the result callback.
     */
    int location;
    IResnpondCapture iRespondCapture;
    Intent intentCapture;

    public ActivityRequestPermission() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Makes BaseActivity route permission and capture results to requestSuccess below.
        setSuccessPermission(this);
        Log.d("##", "ActivityRequestPermission onCreate");

    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void init() {

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void checkRequestPermission(EventPermissionToActivity eventPermissionToActivity) {
        // Stores the caller's data before showing the dialog, then removes the sticky event so it
        // is handled once.
        if (eventPermissionToActivity != null) {
            this.iSucessRequestPermission = eventPermissionToActivity.getIsSuccessRequestPermission();
            this.location = eventPermissionToActivity.getLocationRequest();
            this.lstPermission = eventPermissionToActivity.getPermission();
            showDialogAllPermission();
            EventBus.getDefault().removeStickyEvent(eventPermissionToActivity);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void checkRequestCanCapture(EventRequestCaptureScreen eventRequestCaptureScreen) {
        Log.d("##", "checkRequestCanCapture");
        // Stores the capture callback and intent, starts the capture request, then removes the
        // sticky event so it is handled once.
        if (eventRequestCaptureScreen != null) {
            this.iRespondCapture = eventRequestCaptureScreen.getiResnpondCapture();
            this.location = eventRequestCaptureScreen.getLocation();
            this.intentCapture = eventRequestCaptureScreen.getIntent();
            Log.d("##", "checkRequestCanCapture " + (intentCapture != null));
            showRequestCapture(null, intentCapture, false);
            EventBus.getDefault().removeStickyEvent(eventRequestCaptureScreen);
        }
    }

    private void requestPermission() {
        if (lstPermission != null) {
            // Copies the list into an array and asks for all permissions at once; only on SDK
            // versions above M, and a null list just logs.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                String[] permissions = new String[lstPermission.size()];
                for (int i = 0; i < lstPermission.size(); i++) {
                    permissions[i] = lstPermission.get(i);
                }
                requestPermissions(permissions, REQUEST_CODE_PERMISSION);
            }
        } else {
            Log.d("fasfasfsa", "requestPermission: ");
        }
    }

    private void showCanCapture() {
        // Starts the stored capture intent, if any, for a result.
        if (intentCapture != null) {
            Log.d("##", "checkRequestCanCapture: 0000000");
            startActivityForResult(intentCapture, REQUEST_CODE_CAPTURE_SCREEN);
        }
    }

    @Override
    public void requestSuccess(int requestCode, boolean succes, Intent data) {
        Log.d("##", "requestSuccess " + requestCode + " " + succes);
        if (requestCode == CODE_ALL_PERMISSION) {
            // The capture request that the reported result leads to belongs to the next relay.
            EventBus.getDefault().unregister(this);
            if (succes) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int count = 0;
                    // Counts how many of the requested permissions are granted now.
                    for (String perm : lstPermission) {
                        if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                        } else {
                            count++;
                        }
                    }
                    // count equals the list size only when every permission was granted, otherwise
                    // size + 1, so the check below is true only for full success. E.g. 3
                    // requested, 2 granted: count 4, onSuccess(false).
                    count = count == lstPermission.size() ? lstPermission.size() : lstPermission.size() + 1;
                    Log.d("##", "requestSuccess: 80");
                    if (iSucessRequestPermission != null)
                        iSucessRequestPermission.onSuccess(count == lstPermission.size(), location);
                    // With overlay permission, the floating menu service starts; without it,
                    // overlay settings open for this package. Either way the activity closes.
                    if (AppUtils.checkOverlayPermission(this)) {
                        ContextCompat.startForegroundService(this, new Intent(this, ChatHeadService.class).setAction("action_show_menu"));
                        finish();
                    } else {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(getString(R.string.packaged, getPackageName()))), 123);
                        finish();
                    }

                }
            } else {
                // finish only schedules the close, so the failure callback below still runs after
                // the service start or settings launch.
                if (AppUtils.checkOverlayPermission(this)) {
                    ContextCompat.startForegroundService(this, new Intent(this, ChatHeadService.class).setAction("action_show_menu"));
                    finish();
                } else {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(getString(R.string.packaged, getPackageName()))), 123);
                    finish();
                }
                Log.d("##", "requestSuccess: false");

                if (iSucessRequestPermission != null) {
                    iSucessRequestPermission.onSuccess(false, location);
                }
            }

        }

        if (requestCode == CODE_CAPTURE) {
            Log.d("##", "requestSuccess: TYPE_CAPTURE_SCREEN");
            // With no capture callback there is nobody to report to, so it closes and logs to
            // Crashlytics.
            if (iRespondCapture == null) {
                finish();
                FirebaseCrashlytics.getInstance().log("iRespondCapture NULL");
                return;
            }
            // Passes the user's answer and the returned data through to the caller, then closes.
            if (succes) {
                iRespondCapture.onRespontCapture(true, location, data);
            } else {
                iRespondCapture.onRespontCapture(false, location, data);
            }
            finish();
        }

    }


    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("##", "ActivityRequestPermission onDestroy");
    }
}
