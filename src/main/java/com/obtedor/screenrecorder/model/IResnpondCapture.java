package com.obtedor.screenrecorder.model;

import android.content.Intent;

/**
 * Answer to a screen-capture consent request: whether it was granted, the request's location code
 * and the result data that MediaProjectionManager needs.
 */
public interface IResnpondCapture {
    void onRespontCapture(boolean isSuccess, int location, Intent data);
}
