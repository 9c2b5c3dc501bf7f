/*
 * Carries one boolean, stoped, exposed through isStoped and setStoped.
 */
package com.obtedor.screenrecorder.model.event;

public class EventStopForeground {
    boolean stoped;

    public EventStopForeground(boolean stoped) {
        this.stoped = stoped;
    }

    public boolean isStoped() {
        return stoped;
    }

    public void setStoped(boolean stoped) {
        this.stoped = stoped;
    }
}
