package com.obtedor.screenrecorder.model.event;

/**
 * Event payload with one error flag set when the face-cam preview cannot use the camera.
 */
public class EventErrorCamera {
    boolean isError;

    public EventErrorCamera(boolean isError) {
        this.isError = isError;
    }
}
