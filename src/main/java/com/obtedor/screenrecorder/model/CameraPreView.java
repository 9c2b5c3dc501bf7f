package com.obtedor.screenrecorder.model;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows a camera's preview on its surface while the surface exists and releases the camera when
 * the surface goes. A null camera, or a camera that fails to preview, is reported through
 * IErrorOpenCamera.
 */
public class CameraPreView extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera mCamera;
    private final IErrorOpenCamera iErrorOpenCamera;

    public CameraPreView(Context context, Camera camera, IErrorOpenCamera iErrorOpenCamera) {
        super(context);
        mCamera = camera;
        this.iErrorOpenCamera = iErrorOpenCamera;
        if (camera == null) {
            iErrorOpenCamera.isError("Camera not available");
            return;
        }
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            iErrorOpenCamera.isError(e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * release also stops the preview, and a camera already released by its owner is left as it is.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mCamera.release();
    }
}
