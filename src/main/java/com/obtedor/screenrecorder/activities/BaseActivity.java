package com.obtedor.screenrecorder.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.adlib.AllAdUtils;
import com.obtedor.screenrecorder.utils.AppUtils;

/**
 * Base of the app's screens. It owns the per-screen ad helper and runs the three system requests
 * (runtime permissions, overlay, screen capture), reporting each result to the SuccessPermission
 * with request code CODE_ALL_PERMISSION, CODE_DRAW_PERMISSION or CODE_CAPTURE. It does not
 * register with EventBus.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    protected static final int CODE_ALL_PERMISSION = 80;
    protected static final int CODE_DRAW_PERMISSION = 81;
    protected static final int CODE_CAPTURE = 82;
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA};

    /**
     * Made with the instance, so it exists before the subclass's onCreate body runs.
     */
    protected AllAdUtils allAdUtils = new AllAdUtils();
    protected int indexRequestPermission;
    private SuccessPermission successPermission;

    /**
     * Subclasses call this themselves after setContentView.
     */
    protected abstract void init();

    public interface SuccessPermission {
        void requestSuccess(int requestCode, boolean ok, Intent data);
    }

    public void setSuccessPermission(SuccessPermission successPermission) {
        this.successPermission = successPermission;
    }

    public static boolean checkReadStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when every runtime permission the app uses (storage, audio, camera) is granted.
     */
    public boolean checkAllPermission() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void showDialogAllPermission() {
        ActivityCompat.requestPermissions(this, PERMISSIONS, CODE_ALL_PERMISSION);
    }

    /**
     * Opens the overlay settings page of this package. The result is read from
     * Settings.canDrawOverlays when the user comes back, as the page returns no result code.
     */
    public void showDialogDrawPermission() {
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse(getString(R.string.packaged, getPackageName()))), CODE_DRAW_PERMISSION);
    }

    /**
     * Starts the given capture-consent intent; the manager is not needed for that and may be null.
     */
    public void showRequestCapture(MediaProjectionManager mediaProjectionManager, Intent captureIntent,
                                   boolean isCapture) {
        startActivityForResult(captureIntent, CODE_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CODE_ALL_PERMISSION) {
            report(CODE_ALL_PERMISSION, checkAllPermission(), null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_DRAW_PERMISSION) {
            report(CODE_DRAW_PERMISSION, AppUtils.checkOverlayPermission(this), data);
        } else if (requestCode == CODE_CAPTURE) {
            report(CODE_CAPTURE, resultCode == RESULT_OK, data);
        }
    }

    private void report(int requestCode, boolean ok, Intent data) {
        if (successPermission != null) {
            successPermission.requestSuccess(requestCode, ok, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        allAdUtils.destroyNative();
    }
}
