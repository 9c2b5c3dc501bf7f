/*
 * Takes one screenshot through MediaProjection. The constructor reads the real display size and
 * density and builds an ImageReader of that size. startVirtual gets a projection in one of several
 * ways: it reuses the current one, borrows the recorder's projection while recording, builds one
 * from the static mResultData or an intent stored in shared preferences, or asks the user through
 * ActivityRequestPermission and a sticky EventBus event. virtualDisplay mirrors the screen into
 * the reader and polls it after 200 ms, retrying until a frame arrives. save writes the frame as a
 * PNG, reports through SaveImageSuccess, then stops the projection and closes the reader, so each
 * instance serves one capture.
 */
package com.obtedor.screenrecorder.model.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtedor.screenrecorder.activities.ActivityRequestPermission;
import com.obtedor.screenrecorder.model.IResnpondCapture;
import com.obtedor.screenrecorder.model.SaveImageSuccess;
import com.obtedor.screenrecorder.model.event.EventRequestCaptureScreen;
import com.obtedor.screenrecorder.model.recoder.RecorderScreen;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class CaptureScreen {
    //get width, height screen
    private int mScreenWidth;
    private int mScreenHeight;
    private ImageReader mImageReader;

    //    media projection
    private MediaProjection mMediaProjection;
    /**
     * Static, so every instance shares it; it is set by setResultData and by setUpMediaProjection,
     * and once set it sends later captures down the non-null branch.
     */
    private static Intent mResultData;

    //    virtual display
    private VirtualDisplay mVirtualDisplay;
    private int mScreenDensity;


    SaveImageSuccess iSaveImage;

    public static String TAG = "CaptureScreen";

    Context context;

    public CaptureScreen(Context context , SaveImageSuccess iSaveImage) {
        this.iSaveImage = iSaveImage;
        this.context = context;
        // getRealMetrics gives the full physical display size including system bars, so the reader
        // and virtual display match the whole screen.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        //      screen density
        mScreenDensity = metrics.densityDpi;

        // get size width, height screen
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        Log.d("##", "CaptureScreen " +mScreenWidth + " " +mScreenHeight);
        // The reader is created only here and save closes it, so the object cannot capture a
        // second time.
        createImageReader();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startScreenShot() {
        // Retry step: after 5 ms startVirtual finds the projection set, reuses the virtual display
        // and posts startCapture after another 200 ms, so polling repeats about every 205 ms until
        // a frame is ready.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startVirtual();
            }
        }, 5);
    }

    private void createImageReader() {
        // RGBA_8888 gives 4 bytes per pixel, which save copies straight into a bitmap; maxImages
        // of 1 means the frame must be closed before another can be acquired.
        mImageReader = ImageReader.newInstance(mScreenWidth, mScreenHeight, PixelFormat.RGBA_8888, 1);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startVirtual() {
        if (mMediaProjection != null) {
            virtualDisplay();
        } else {
            setUpMediaProjection();
        }
    }

    public static void setResultData(Intent data) {
        Log.d("cbf", "setResultData: ");
        mResultData = data;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void setUpMediaProjection() {

        // With no result intent in memory, fall back to the one saved in shared preferences before
        // asking the user again.
        if(mResultData == null){
            Intent intentCapture = SharedPreferenceUtils.getIntentCapture(context);
            if(intentCapture != null){
                Log.d(TAG, "khacs nulll:  "+ true);
                // Caching the stored intent here means the next capture skips the preferences
                // lookup.
                mResultData = intentCapture;
                mMediaProjection = getMediaProjectionManager().getMediaProjection(Activity.RESULT_OK, (Intent) intentCapture.clone());
                virtualDisplay();
            }else {
                Log.d(TAG, "khacs nulll:  "+ false);
                Intent intent = getMediaProjectionManager().createScreenCaptureIntent();
                // Only a true response stores the data and starts the display; a false response
                // does nothing further and reports nothing to iSaveImage.
                IResnpondCapture iResnpondCapture = new IResnpondCapture() {
                    @Override
                    public void onRespontCapture(boolean returnRespont, int location, @Nullable Intent data) {
                        if(returnRespont){
                            mResultData = data;
                            mMediaProjection = getMediaProjectionManager().getMediaProjection(Activity.RESULT_OK, (Intent) data.clone());
                            virtualDisplay();
                        }
                    }
                };
                // The activity is started first and the request is posted sticky, so a subscriber
                // that registers after the activity starts still receives it.
                Intent i = new Intent(context, ActivityRequestPermission.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                EventBus.getDefault().postSticky(new EventRequestCaptureScreen(intent, 131, iResnpondCapture));
            }
        }else {
            // While recording, the recorder's projection is reused instead of creating a new one;
            // save later checks identity against it so it is not stopped.
            if(RecorderScreen.recording){
                mMediaProjection =RecorderScreen.mediaProjection;
                virtualDisplay();
            }else {
                try{
                    mMediaProjection = getMediaProjectionManager().getMediaProjection(Activity.RESULT_OK, mResultData);
                    virtualDisplay();
                }catch (IllegalStateException e){
                    FirebaseCrashlytics.getInstance().log("mResultData "+ (mResultData != null) + " "
                            +e.getMessage()
                    );
                    // A rejected or stale result intent makes getMediaProjection throw; the
                    // failure is logged to Crashlytics and reported as an unsuccessful save.
                    iSaveImage.success(false, null);
                }
            }

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private MediaProjectionManager getMediaProjectionManager() {
        return (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void virtualDisplay() {
        // Created once per instance, so retries through startScreenShot reuse the same display;
        // the random suffix ranges from 0 to 999.
        if (mVirtualDisplay == null) {
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen-mirror" + new Random().nextInt(1000),
                    mScreenWidth, mScreenHeight, mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(),
                    null, null);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startCapture();
            }
        }, 200);
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startCapture() {
        // Returns null when no frame has reached the reader yet, which sends control back through
        // startScreenShot.
        Image image = mImageReader.acquireLatestImage();
        if (image == null) {
            startScreenShot();
        } else {
            save(image);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void save(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Rows may carry padding beyond the visible pixels; for example, with width 1080,
        // pixelStride 4 and rowStride 4352, rowPadding is 4352 − 4320 = 32 bytes.
        int rowPadding = rowStride - pixelStride * width;


        // create bitmap
        Bitmap bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buffer);
        bmp = Bitmap.createBitmap(bmp, 0, 0, width, height);
        // The pixels now live in the bitmap, so the image is closed to free the reader's single
        // buffer slot.
        image.close();

        if (bmp != null) {
            try {
                String fileName = SharedPreferenceUtils.getFileName(context, SharedPreferenceUtils.TYPE_FOLDER_CAPTURE);
                Log.d("##", "save screenshot: "+ fileName);
                File fileImage = new File(fileName);
                if (!fileImage.exists()) {
                    fileImage.createNewFile();
                }
                FileOutputStream out = new FileOutputStream(fileImage);
                // save to folder
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                // The callback gets the path from preferences on success; both catch branches
                // report false with a null path.
                iSaveImage.success(true, fileName);
                Log.d("##", "Capture save success " + fileName);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                iSaveImage.success(false, null);
            } catch (IOException e) {
                iSaveImage.success(false, null);
                e.printStackTrace();
            }
            // Stopped whether or not the save succeeded, so the next capture must obtain a
            // projection again. A projection borrowed from a running recording is left running.
            if (mMediaProjection != null) {
                if (mMediaProjection != RecorderScreen.mediaProjection) mMediaProjection.stop();
                mMediaProjection = null;
            }
            mVirtualDisplay.release();
            mImageReader.close();
        }
    }

}
