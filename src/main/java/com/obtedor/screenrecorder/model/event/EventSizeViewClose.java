package com.obtedor.screenrecorder.model.event;

/**
 * Event payload with the measured width of the close target, in pixels.
 */
public class EventSizeViewClose {
    int size;

    public EventSizeViewClose(int size) {
        this.size = size;
    }
}
