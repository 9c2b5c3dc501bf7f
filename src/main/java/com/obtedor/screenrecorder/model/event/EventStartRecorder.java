package com.obtedor.screenrecorder.model.event;

/**
 * Tells ServiceRecorder to start the prepared recorder when isStart is true.
 */
public class EventStartRecorder {
    boolean isStart;

    public EventStartRecorder(boolean isStart) {
        this.isStart = isStart;
    }

    public boolean isStart() {
        return isStart;
    }
}
