package com.obtedor.screenrecorder.model;

/**
 * Asks a list screen to refresh.
 */
public interface OnUpdateList {
    void update();
}
