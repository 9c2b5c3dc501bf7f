package com.obtedor.screenrecorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * SurfaceView for video that can be sized to the video's aspect ratio inside its container.
 */
public class ResizeSurfaceView extends SurfaceView {

    public ResizeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Scales the video size by the largest factor that still fits the container, e.g. 1920x1080
     * in 1000x1500 gives 1000x562. An unknown video size (0) leaves the view as it is.
     */
    public void adjustSize(int containerWidth, int containerHeight, int videoWidth, int videoHeight) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        float scale = Math.min((float) containerWidth / videoWidth, (float) containerHeight / videoHeight);
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = (int) (videoWidth * scale);
        params.height = (int) (videoHeight * scale);
        setLayoutParams(params);
    }

    /**
     * A touch on the picture is the surface's alone: its touch listener sees the press once, and the
     * views below it, whose listeners toggle the same controller, see none of the gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            super.dispatchTouchEvent(event);
        }
        return true;
    }
}
