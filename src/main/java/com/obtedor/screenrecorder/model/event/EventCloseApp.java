/*
 * Carries one boolean flag, read with isClose and replaced with setClose.
 */
package com.obtedor.screenrecorder.model.event;

public class EventCloseApp {
    boolean isClose;

    public EventCloseApp(boolean isClose) {
        this.isClose = isClose;
    }

    public boolean isClose() {
        return isClose;
    }

    public void setClose(boolean close) {
        isClose = close;
    }
}
