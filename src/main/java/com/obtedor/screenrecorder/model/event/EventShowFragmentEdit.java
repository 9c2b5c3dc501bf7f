package com.obtedor.screenrecorder.model.event;

/**
 * Event payload with one show flag set by the sender.
 */
public class EventShowFragmentEdit {
    boolean isShow;

    public EventShowFragmentEdit(boolean isShow) {
        this.isShow = isShow;
    }

    public boolean isShow() {
        return isShow;
    }
}
