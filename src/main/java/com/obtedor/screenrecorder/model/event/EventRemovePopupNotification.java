package com.obtedor.screenrecorder.model.event;

/**
 * Asks ChatHeadService to take down the screenshot notification once its share or delete action
 * has run.
 */
public class EventRemovePopupNotification {
    boolean isRemove;

    public EventRemovePopupNotification(boolean isRemove) {
        this.isRemove = isRemove;
    }
}
