package com.obtedor.screenrecorder.model;

/**
 * Answer to a runtime-permission request: true only when every asked permission was granted.
 */
public interface ISuccessRequestPermission {
    void onSuccess(boolean isSuccess, int location);
}
