/*
 * Shows a floating camera preview with a controller bar for closing it or switching cameras.
 * Construction checks the hardware first; without a camera, only a main-thread toast is shown and
 * the view stays empty with isError set. Otherwise it inflates widget_camera, opens a camera,
 * hands it to a CameraPreView that calls back isError on failure, and routes all clicks through
 * one listener. A background thread shares the volatile fields isShowController, timeClick and
 * isMove with the UI thread. It hides the bar 4000 ms after it was last shown and runs until
 * isRunning is cleared, which happens only on the close button or isError. Closing and errors are
 * posted as EventBus events.
 */
package com.obtedor.screenrecorder.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.model.CameraPreView;
import com.obtedor.screenrecorder.model.IErrorOpenCamera;
import com.obtedor.screenrecorder.model.event.EventCloseViewCamera;
import com.obtedor.screenrecorder.model.event.EventErrorCamera;

import org.greenrobot.eventbus.EventBus;

public class ViewCameraOld extends RelativeLayout implements IErrorOpenCamera {

    private View rootView;
    private FrameLayout vCamera;
    public FrameLayout layout;
    private ImageView btnZoom;
    private ImageView btnClose;
    private ImageView btnXoayCam;
    private RelativeLayout vController;

    private Context context;
    private Camera mCamera;
    private CameraPreView mPreview;
    /**
     * Shared with the hide thread, hence volatile.
     */
    private volatile boolean isShowController = false;
    private volatile boolean isRunning = false;
    /**
     * Milliseconds of the last show or interaction; 0 means nothing to hide. For example, a show
     * at 20000 is hidden once the clock passes 24000.
     */
    private volatile long timeClick = 0;
    private int idCamera = 1;
    /**
     * Set by onMove and reset only by the auto-hide runnable; while set, a tap on the preview
     * leaves the bar visible.
     */
    private volatile boolean isMove = false;

    public ViewCameraOld(final Context context) {
        super(context);
        this.context = context;
        boolean isActive = checkCameraHardware(context) > 0;

        // Returning here leaves vCamera, vController and layout null and never starts the thread,
        // while isError turns closeCamera into a no-op.
        if (!isActive) {
            isError = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.error_open_camera), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // Inflating into this attaches the layout and returns this view itself.
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_camera, this);
        vCamera = rootView.findViewById(R.id.viewTextureCamera);
        vController = rootView.findViewById(R.id.view_control_camera);
        btnClose = rootView.findViewById(R.id.bt_camera_close);
        btnXoayCam = rootView.findViewById(R.id.bt_camera_rotate);
        btnZoom = rootView.findViewById(R.id.bt_camera_zoom);
        vController.setVisibility(GONE);

        // Starts on camera id 1, or on id 0 when it is the only camera. changeCamera toggles
        // between ids 0 and 1 when there are two.
        if (Camera.getNumberOfCameras() == 1) idCamera = 0;
        // This is null when Camera.open threw, since getCameraInstance catches the exception.
        mCamera = getCameraInstance(idCamera);
        mPreview = new CameraPreView(context, mCamera, this);
        vCamera.addView(mPreview);

        View.OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.bt_camera_close:
                        // This only stops the hide thread and announces the close; the camera is
                        // not released here.
                        isRunning = false;
                        EventBus.getDefault().post(new EventCloseViewCamera(true));
                        break;
                    case R.id.viewTextureCamera:
                        // From hidden, the bar is shown and the timer starts. From shown, it is
                        // hidden unless isMove is set, in which case the existing timer still
                        // hides it.
                        if (!isShowController) {
                            vController.setVisibility(VISIBLE);
                            timeClick = System.currentTimeMillis();
                            isShowController = true;
                        } else {
                            if (!isMove) {
                                vController.setVisibility(GONE);
                                timeClick = 0;
                                isShowController = false;
                            }
                        }
                        break;
                    case R.id.bt_camera_rotate:
                        // The timestamp is refreshed after switching, so the bar stays up another
                        // 4000 ms.
                        changeCamera();
                        timeClick = System.currentTimeMillis();
                        isShowController = true;
                        break;
                }
            }
        };

        btnClose.setOnClickListener(onClickListener);
        btnXoayCam.setOnClickListener(onClickListener);
        vCamera.setOnClickListener(onClickListener);

        layout = rootView.findViewById(R.id.frameViewCamera);
        // This must be set before runThreadHideView, whose loop checks it first.
        isRunning = true;

        runThreadHideView();
    }

    /**
     * Opens the camera with this id and sets a 90 degree display orientation; on any exception it
     * prints the stack trace and returns null.
     */
    public static Camera getCameraInstance(int id) {
        Camera c = null;
        try {
            c = Camera.open(id);
            c.setDisplayOrientation(90);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Valid only after a successful construction, since vController is null otherwise.
     */
    public void onMove() {
        vController.setVisibility(VISIBLE);
        timeClick = System.currentTimeMillis();
        isShowController = true;
        isMove = true;
    }

    /**
     * This is skipped when isError is set by missing hardware or by the CameraPreView callback.
     */
    public void closeCamera() {
        if (!isError) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

    }


    private boolean isError = false;

    /**
     * The message text is unused; the method stops the hide thread and posts EventErrorCamera.
     */
    @Override
    public void isError(String messageErro) {
        isError = true;
        isRunning = false;
        EventBus.getDefault().post(new EventErrorCamera(true));
    }

    /**
     * Id 0 goes to 1 only when there is more than one camera, and anything else goes to 0, so a
     * single camera is simply reopened. The current camera is released before opening, since
     * Camera.open fails on a camera still held.
     */
    private void changeCamera() {
        if (idCamera == 0 && Camera.getNumberOfCameras() > 1) {
            idCamera = 1;
        } else {
            idCamera = 0;
        }
        closeCamera();
        mCamera = getCameraInstance(idCamera);
        mPreview = new CameraPreView(context, mCamera, this);
        // Clearing vCamera first keeps a single preview in it.
        vCamera.removeAllViews();
        vCamera.addView(mPreview);
    }

    //kiem tra may cos camera hay ko ?
    private int checkCameraHardware(Context context) {
        // Returns Camera.getNumberOfCameras when the camera feature is present, otherwise 0.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return Camera.getNumberOfCameras();
        } else {
            // no camera on this device
            return 0;
        }
    }

    //chay thread xem co controller
    private void runThreadHideView() {
        // The loop polls until isRunning is false. Once the bar has been up for more than 4000 ms,
        // it posts the hide to the main looper, because views must be changed on the UI thread.
        // After the runnable runs, timeClick is 0 and nothing more is posted until the next show.
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (isRunning) {
                    if (timeClick != 0 && isShowController) {
                        if (System.currentTimeMillis() - timeClick > 4000) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    vController.setVisibility(GONE);
                                    timeClick = 0;
                                    isShowController = false;
                                    isMove = false;
                                }
                            });
                        }
                    }

                }
            }
        }.start();
    }
}
