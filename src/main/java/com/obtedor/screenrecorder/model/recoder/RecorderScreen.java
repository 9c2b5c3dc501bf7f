/*
 * Records the screen to an MP4 file and takes PNG screenshots through Android's MediaProjection.
 * startRecord checks runtime permissions and gets a capture token, asking the user through
 * ActivityRequestPermission with sticky EventBus events when needed. It then builds the projection
 * and posts the outcome as a sticky EventStatusRecorder. run() sets up the MediaRecorder from
 * saved settings, creates a recording display and a screenshot display, and starts recording;
 * captureImage reads the screenshot display's reader, and stopRecord tears everything down. The
 * projection, token, recorder and recording flag are static and shared by all instances; run()
 * needs the projection first, and captureImage needs the reader that run() creates.
 */
package com.obtedor.screenrecorder.model.recoder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.activities.ActivityRequestPermission;
import com.obtedor.screenrecorder.model.IResnpondCapture;
import com.obtedor.screenrecorder.model.ISuccessRequestPermission;
import com.obtedor.screenrecorder.model.SaveImageSuccess;
import com.obtedor.screenrecorder.model.event.EventErrorRecorder;
import com.obtedor.screenrecorder.model.event.EventPermissionToActivity;
import com.obtedor.screenrecorder.model.event.EventRequestCaptureScreen;
import com.obtedor.screenrecorder.model.event.EventStatusRecorder;
import com.obtedor.screenrecorder.model.event.EventStopForeground;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Also acts as the callback for the permission screen, which reports back through onSuccess.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecorderScreen implements ISuccessRequestPermission {
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    private final static int REQUEST_PERMISSION_KEY = 1;
    /**
     * Capture token kept across instances; once set, by the capture callback or setIntentData,
     * createMediaProject builds the projection from it without asking the user again.
     */
    static Intent intentData = null;
    public static String TAG = "RecorderScreen";
    /**
     * Null until a token has become a projection, and again after stopRecord; recorder() and
     * createVirturalDisplay both depend on it.
     */
    public static MediaProjection mediaProjection;
    public static String filePath = "";
    /**
     * Becomes true only after run() reaches mediaRecorder.start(); stopRecord tears down only
     * while it is true.
     */
    public static boolean recording;
    /**
     * Shared by all instances: each constructor replaces it, and stopRecord releases it, so after
     * a stop the next recording needs a new RecorderScreen.
     */
    private static MediaRecorder mediaRecorder;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Full display size, used for the screenshot reader and as the base of the video size.
     */
    private int WIDTH_SCREEN = 0;
    private int HEIGHT_SCREEN = 0;
    /**
     * Computed in initMediaRecoder and reused for the recording display, so the display matches
     * the size the recorder was given.
     */
    private int videoWidth;
    private int videoHeight;
    private Context context;
    private MediaProjectionManager mediaProjectionManager;

    private VirtualDisplay virtualDisplay;
    private VirtualDisplay visualCapture;
    private ImageReader mImageReader;
    WindowManager windowManager;

    private SharedPreferenceUtils sharedPreferenceUtils;

    /**
     * Loaded in startRecord; decides whether RECORD_AUDIO is requested and whether the recorder
     * gets an audio source and encoder.
     */
    boolean enableAudio;

    /**
     * Reads the screen size first so the saved notch setting is applied before any recording, then
     * creates the shared recorder and its error listener.
     */
    public RecorderScreen(Context context){
        this.context = context;
        sharedPreferenceUtils = new SharedPreferenceUtils(context);
        getSizeScreen();
        mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                // On recorder failure, remember to shrink the capture height by one pixel next time
                sharedPreferenceUtils.putBoolean("setting_custom_notch", true);
                // Also lowers this instance's height, so a later initMediaRecoder on the same
                // object uses the smaller size without reading the preference again.
                HEIGHT_SCREEN--;
                // The stop-foreground event goes out at once; the error event follows about a
                // second later from a background thread, with the codes joined as what_extra.
                EventBus.getDefault().post(new EventStopForeground(true));
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        EventBus.getDefault().post(new EventErrorRecorder("Error recoder: " + what + "_" + extra));
                    }
                }.start();
            }
        });
    }

    /**
     * From API 23, only missing permissions are gathered: RECORD_AUDIO when audio is on, and
     * WRITE_EXTERNAL_STORAGE. If none are missing it goes straight to the projection. Otherwise it
     * posts a sticky request with this object as callback and opens the permission screen;
     * NEW_TASK is needed because the context may not be an activity. Earlier versions skip the
     * check.
     */
    public void requestPermission(boolean isResume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            ArrayList<String> arrayPermission = new ArrayList<>();
            if (enableAudio && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                arrayPermission.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                arrayPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (arrayPermission.isEmpty()){
                createMediaProject(isResume);
            } else {
                EventPermissionToActivity eventPermissionRequest = new EventPermissionToActivity(130, arrayPermission, this);
                EventBus.getDefault().postSticky(eventPermissionRequest);
                Intent intent = new Intent(context, ActivityRequestPermission.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            createMediaProject(isResume);
        }
    }

    public static void setIntentData(Intent intent){
        intentData = intent;
    }

    /**
     * Posts STOP when there is no projection, otherwise posts START with the resume flag from a
     * new thread. Both events are sticky, so a subscriber that registers later still gets the last
     * status; the recorder itself is not started here.
     */
    private void recorder(boolean isResume){
        Log.d("##", "recorder(): " + isResume + " " + mediaProjection);
        if (mediaProjection == null){
            EventBus.getDefault().postSticky(new EventStatusRecorder(EventStatusRecorder.STATUS_STOP, false));
        } else {
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    EventBus.getDefault().postSticky(new EventStatusRecorder(EventStatusRecorder.STATUS_START, isResume));
                }
            }.start();
        }
    }

    /**
     * The order matters: initMediaRecoder prepares the recorder before createVirturalDisplay takes
     * its surface, and start() needs both. Any exception, such as a null projection or a bad
     * setting, is logged and leaves recording false.
     */
    public void run() {
        try {
            initMediaRecoder();
            createVirturalDisplay();
            mediaRecorder.start();
            Log.d(TAG, "run");
            recording = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a cached token it posts the system capture intent and a callback as a sticky event
     * and opens ActivityRequestPermission, which hands the user's answer to onRespontCapture. On
     * success the token is cached and a clone of it builds the projection. With a cached token it
     * builds the projection at once; if that throws, it only logs, and no status event is posted.
     */
    private void createMediaProject(boolean isResume){
        Log.d("##", "createMediaProject: " + isResume + " " + intentData);
        if (intentData == null){
            Intent intent = mediaProjectionManager.createScreenCaptureIntent();
            IResnpondCapture iResnpondCapture = new IResnpondCapture() {
                @Override
                public void onRespontCapture(boolean isSuccess, int location, Intent data) {
                    if (isSuccess){
                        Log.d(TAG, "onRespontCapture: " );
                        intentData = data;
                        mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, (Intent) intentData.clone());
                        Log.d("recoder", "onRespontCapture: " );
                        recorder(isResume);
                    } else {
                        Toast.makeText(context, context.getString(R.string.not_enable_capture), Toast.LENGTH_LONG).show();
                    }
                }
            };
            EventBus.getDefault().postSticky(new EventRequestCaptureScreen(intent, 130, iResnpondCapture));

            Intent intent1 = new Intent(context, ActivityRequestPermission.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent1);
            Log.d("##", "starActivity: ActivityRequestPermission");
        } else {
            try {
                mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, intentData);
                recorder(isResume);
            } catch (Exception e){
                Log.e("##", "crash: " + e.getMessage());
            }
        }
    }

    /**
     * The audio setting is loaded before the permission check, so requestPermission knows whether
     * to ask for the microphone.
     */
    public void startRecord(boolean isResume){
        Log.d("##", "startRecord: " + isResume);
        enableAudio = sharedPreferenceUtils.getBoolean("setting_audio_record");
        requestPermission(isResume);
    }

    /**
     * stop() can throw, for example when little or nothing was recorded, so both Errors and
     * Exceptions are caught and teardown still runs. The released recorder cannot be set up again.
     * isSaved true posts PAUSE and false posts STOP, and recording is cleared even when nothing
     * was running.
     */
    public void stopRecord(boolean isSaved) {
        if (isRecording()) {
            try {
                Log.d(TAG, "So far so good, but if you don't see this just pull your hair ...");
                mediaRecorder.stop();
                Log.d(TAG, "Media recorder stopped.");
            } catch (Error e) {
                Log.d(TAG, "So there was an error ...");
                e.printStackTrace();
                Log.d(TAG, "Did you get what that error was?");
            } catch (Exception e) {
                Log.d(TAG, "So there was some kind of an exception.");
                e.printStackTrace();
                Log.d(TAG, "Did you get what the exception was?");
            } finally {
                Log.d(TAG, "Leaving the black hole.");
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mImageReader.close();
            virtualDisplay.release();
            mediaProjection.stop();
            mediaProjection = null;
            if (isSaved){
                EventBus.getDefault().postSticky(new EventStatusRecorder(EventStatusRecorder.STATUS_PAUSE, isSaved));
            } else {
                EventBus.getDefault().postSticky(new EventStatusRecorder(EventStatusRecorder.STATUS_STOP, isSaved));
            }
        }
        recording = false;
    }

    /**
     * getRealSize returns the whole display, system bar areas included. With the notch setting
     * saved, 1080 x 2340 becomes 1080 x 2339.
     */
    public void getSizeScreen() {
        Point point = new Point();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(point);
        WIDTH_SCREEN = point.x;
        HEIGHT_SCREEN = point.y;
        if (sharedPreferenceUtils.getBoolean("setting_custom_notch")){
            HEIGHT_SCREEN--;
        }
    }

    /**
     * The reader is created first because the screenshot display draws into its surface.
     */
    public void createVirturalDisplay() {
        createImageReader();
        int density = context.getResources().getDisplayMetrics().densityDpi;
        try {
            Log.d(TAG, "createVirturalDisplay: 1234321");
            // The recording display has the video size that initMediaRecoder set and the screen's
            // density.
            virtualDisplay = mediaProjection.createVirtualDisplay(TAG, videoWidth, videoHeight, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, mediaRecorder.getSurface(), null, null);
            // A second display mirrors the screen into the reader that captureImage reads.
            visualCapture = mediaProjection.createVirtualDisplay(TAG + "Capture", WIDTH_SCREEN, HEIGHT_SCREEN, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, mImageReader.getSurface(), null, null);
            Log.d(TAG, "createVirturalDisplay: gdasgshgryreywey");
        } catch (Exception e){
            Log.d(TAG, "createVirturalDisplay: ");
            // Without a display nothing would be recorded: run() ends before start().
            throw e;
        }

    }

    public String getPathFile() {
        return filePath;
    }

    /**
     * MediaRecorder needs this order: sources, then output format, then output file and encoders,
     * then size, bitrate and frame rate, and prepare last. The output path is stored in the static
     * filePath, which getPathFile returns.
     */
    public void initMediaRecoder() {
        if (enableAudio){
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        filePath = SharedPreferenceUtils.getFileName(context, SharedPreferenceUtils.TYPE_FOLDER_RECORDER);
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }
        mediaRecorder.setOutputFile(filePath);

        if (enableAudio){
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }

        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        String res = sharedPreferenceUtils.getString("setting_video_res").replaceAll("p", "").trim();
        // After "p" is stripped, the setting has to be a plain integer: the video's shorter side,
        // for example "720p" makes 720 x 1560 of a 1080 x 2340 screen, which may already be
        // reduced by the notch adjustment. Anything else throws NumberFormatException, which ends
        // up in run()'s catch, so recording is not set.
        int resInt = Integer.valueOf(res);
        // Landscape example: a 2340 x 1080 screen with "480p" gives min 1080, width 2340*480/1080
        // = 1040 and height 480. Division truncates, so 2339 * 720 / 1080 gives 1559.
        videoWidth = WIDTH_SCREEN * resInt / Math.min(WIDTH_SCREEN, HEIGHT_SCREEN);
        videoHeight = HEIGHT_SCREEN * resInt / Math.min(WIDTH_SCREEN, HEIGHT_SCREEN);
        mediaRecorder.setVideoSize(videoWidth, videoHeight);
        String bitrateString = sharedPreferenceUtils.getString("setting_quality");
        // "auto" keeps 3, which is 3 * 1024 * 1024 = 3145728 bits per second. Otherwise the number
        // before the first space is used, so a value starting "8 " gives 8388608.
        int bitrate = 3;
        if (!bitrateString.equals(context.getString(R.string.auto))){
            bitrate = Integer.valueOf(bitrateString.trim().split(" ")[0].trim());
        }
        mediaRecorder.setVideoEncodingBitRate(bitrate * 1024 * 1024);

        String fpsString = sharedPreferenceUtils.getString("setting_fps");
        // Default of 30; any other value has "p" removed, so "60p" gives 60 frames per second.
        int fps = 30;
        if (!fpsString.equals(context.getString(R.string.auto)) && (!bitrateString.contains("Tự") || !bitrateString.contains("Au"))){
            fpsString = fpsString.replaceAll("p", "").trim();
            fps = Integer.valueOf(fpsString);
        }
        mediaRecorder.setVideoFrameRate(fps);
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "initMediaRecoder: " + fps + "___" + bitrate);
    }

    public boolean isRecording() {
        return recording;
    }

    @Override
    public void onSuccess(boolean isSuncess, int codeRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Log.d("##%", "onRequestPermissionsResult:eeeee " + isSuncess);
            boolean soundPermissionValid = enableAudio ? context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED : true;
            boolean writeStoragePermissionValid = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (writeStoragePermissionValid && soundPermissionValid){
                Log.d(TAG, "onSuccsee: ");
                createMediaProject(false);
            } else {
                Toast.makeText(context, context.getString(R.string.not_enable_capture), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Holds one image at a time in RGBA_8888 at screen size, so each acquired image has to be
     * closed before another can be read.
     */
    private void createImageReader(){
        mImageReader = ImageReader.newInstance(WIDTH_SCREEN, HEIGHT_SCREEN, PixelFormat.RGBA_8888, 1);
    }


    /**
     * acquireLatestImage returns null when no new frame has arrived; in that case nothing is saved
     * and the callback is not called.
     */
    public void captureImage(SaveImageSuccess saveImageSuccess){
        Log.d(TAG, "captureImage:3333333 ");
        Image image = mImageReader.acquireLatestImage();
        if (image != null) {
            saveImage(image, saveImageSuccess);
            Log.d(TAG, "captureImage: true");
        }
        Log.d(TAG, "captureImage: 333333332523523523532");
    }

    private void saveImage(Image image, SaveImageSuccess saveImageSuccess) {
        int width = image.getWidth();
        int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Example: width 1080, pixel stride 4 and row stride 4352 give 4352 - 4320 = 32 padding
        // bytes. That is 8 extra pixels, so the buffer bitmap is 1088 wide and is then cropped to
        // 1080.
        int rowPadding = rowStride - pixelStride * width;
        // Row padding widens the buffer bitmap; crop back to the real image size
        Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
        // Closing the image frees the reader's only slot for the next capture.
        image.close();
        if (bitmap != null) {
            FileOutputStream fos = null;
            try {
                // The PNG goes to a new path from SharedPreferenceUtils, and the quality value has
                // no effect on PNG. The media-scan broadcast makes the file visible to other apps,
                // and the callback gets true with the path. On an IO failure it gets false and
                // null.
                String namFile = SharedPreferenceUtils.getFileName(context, SharedPreferenceUtils.TYPE_FOLDER_CAPTURE);
                Log.d("##", "save record: " + namFile);
                File file = new File(namFile);
                if (!file.exists()) {
                    file.createNewFile();
                }
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();

                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
                context.sendBroadcast(intent);
                saveImageSuccess.success(true, namFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                saveImageSuccess.success(false, null);
            } catch (IOException e) {
                saveImageSuccess.success(false, null);
                e.printStackTrace();
            }
        }
    }

}
