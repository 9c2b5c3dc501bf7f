/*
 * Carries a recorder status code, one of STATUS_START, STATUS_STOP or STATUS_PAUSE (160 to 162),
 * plus a pause flag.
 */
package com.obtedor.screenrecorder.model.event;

public class EventStatusRecorder {
    public static final int STATUS_START = 160;
    public static final int STATUS_STOP = 161;
    public static final int STATUS_PAUSE = 162;

    int status;

    boolean isPause;

    public EventStatusRecorder(int status, boolean isPause) {
        this.status = status;
        this.isPause = isPause;
    }

    public boolean isPause() {
        return isPause;
    }

    public void setPause(boolean pause) {
        isPause = pause;
    }

    /**
     * isPause is not set here, so it keeps Java's default of false.
     */
    public EventStatusRecorder(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
