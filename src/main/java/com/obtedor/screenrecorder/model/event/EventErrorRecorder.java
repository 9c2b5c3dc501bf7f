package com.obtedor.screenrecorder.model.event;

/**
 * Event payload with the message of a MediaRecorder error.
 */
public class EventErrorRecorder {
    String message;

    public EventErrorRecorder(String message) {
        this.message = message;
    }
}
