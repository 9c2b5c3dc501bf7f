package com.obtedor.screenrecorder.floatingview;

/**
 * Told by FloatingViewManager when the bubble is released.
 */
public interface FloatingViewListener {
    /**
     * The bubble was dropped on the trash.
     */
    void onFinishFloatingView();

    /**
     * Every release, with the window position; isFinishing is true for a drop on the trash.
     */
    void onTouchFinished(boolean isFinishing, int x, int y);
}
