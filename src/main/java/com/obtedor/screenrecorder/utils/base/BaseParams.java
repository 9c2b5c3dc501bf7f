package com.obtedor.screenrecorder.utils.base;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.obtedor.screenrecorder.utils.AppUtils;

/**
 * Layout params for the overlay windows.
 */
public class BaseParams {

    /**
     * A new params object on every call: an overlay window (TYPE_APPLICATION_OVERLAY from Android
     * 8, TYPE_PHONE before) that wraps its content, takes no focus, is translucent, and is placed
     * by x and y from the top-left corner.
     */
    public WindowManager.LayoutParams create() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                AppUtils.isAndroid26() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }
}
