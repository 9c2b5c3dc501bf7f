/*
 * Carries a type code, one of TYPE_START, TYPE_STOP or TYPE_PAUSE (150 to 152), together with an
 * isResume flag.
 */
package com.obtedor.screenrecorder.model.event;

public class EventStopRecorder {
    public static final int TYPE_START = 150;
    public static final int TYPE_STOP = 151;
    public static final int TYPE_PAUSE = 152;

    int type;
    boolean isResume;

    public EventStopRecorder(int type, boolean isResume) {
        this.type = type;
        this.isResume = isResume;
    }

    public boolean isResume() {
        return isResume;
    }

    public void setResume(boolean resume) {
        isResume = resume;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
