package com.obtedor.screenrecorder.model.event;

/**
 * Event payload with one show flag set by the sender.
 */
public class EventShowWidget {
    boolean isShow;

    public EventShowWidget(boolean isShow) {
        this.isShow = isShow;
    }

    public boolean isShow() {
        return isShow;
    }
}
