package com.obtedor.screenrecorder.model;

/**
 * Told by CameraPreView when the camera is missing or fails.
 */
public interface IErrorOpenCamera {
    void isError(String messageError);
}
