/*
 * Plays one video file whose path arrives as the intent action, full screen, with a control bar
 * that hides itself after a few idle seconds. onCreate reads the path and init wires the views and
 * calls initMediaPlayer, which reads size and duration metadata, fits the surface to its
 * container, and ties a MediaPlayer to a surface callback and a VideoControllerView. The player
 * sits in a one-element array shared by all the anonymous listeners; surface destruction or the
 * controller's exit releases and nulls it, and onResume rebuilds it. A background thread counts
 * idle seconds while controls are shown, and touches restart the count. Delete and share act on a
 * one-element path list, and a sticky EventBus event supplies the callback and index used to
 * report a deletion.
 */
package com.obtedor.screenrecorder.activities;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.model.DeleteMediaSuccess;
import com.obtedor.screenrecorder.model.IReloadFileDelete;
import com.obtedor.screenrecorder.model.event.EventItemSelect;
import com.obtedor.screenrecorder.ui.home.HomeFragment;
import com.obtedor.screenrecorder.utils.AppUtils;
import com.obtedor.screenrecorder.utils.DialogUtils;
import com.obtedor.screenrecorder.utils.base.BaseAction;
import com.obtedor.screenrecorder.view.ResizeSurfaceView;
import com.obtedor.screenrecorder.view.VideoControllerView;

import java.io.IOException;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityPlayVideo extends BaseActivity implements View.OnTouchListener {
    private String TAG = ActivityPlayVideo.class.getSimpleName();
    private ImageView backgroundVideo, btnBack, btnRateApp, btnShareVideo, btnDeleteVideo;
    private ResizeSurfaceView mVideoSurface;
    private TextView tvNameVideo;
    private LinearLayout layoutControl;
    /**
     * Empty means no path was given; init then shows an error and finishes instead of building a
     * player.
     */
    private String filePath = "";
    private FrameLayout frameLayout;

    private VideoControllerView controller;
    // Set on the main thread and read by the hide thread's loop.
    private volatile boolean isShowControl = false;
    private volatile boolean stopThread = false;
    /**
     * The current hide thread; each loop checks that it is still this one, so an older thread
     * exits once a newer one replaces it.
     */
    private volatile Thread threadShowControl;
    /**
     * Held in a one-element array so the anonymous callbacks always read the current player; null
     * after release until onResume creates a new one.
     */
    private MediaPlayer[] mMediaPlayer = {new MediaPlayer()};
    private IReloadFileDelete iReloadFileDelete;
    /**
     * -1 until a sticky EventItemSelect arrives; while it stays -1, a successful delete finishes
     * without calling the reload listener.
     */
    private int indexVideo = -1;
    /**
     * Seconds left before the controls hide; static, so it is shared by every instance and written
     * by both the hide thread and the main thread.
     */
    private static int countDown = 5;
    /**
     * Holds only filePath, because the delete and share helpers take lists of paths.
     */
    private ArrayList<String> tempListPath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_view_video);

        if (getIntent() != null) {
            // The video path is passed as the intent action
            String path = getIntent().getAction();

            Log.d(TAG, "onCreate: " + path);

            filePath = path;
            tempListPath = new ArrayList<>();
            tempListPath.add(filePath);
        }

        init();
        allAdUtils.loadNativeBanner(this);
    }

    @Override
    protected void init() {
        layoutControl = findViewById(R.id.layoutControlViewVideo);
        btnBack = findViewById(R.id.btnBackVideoView);
        tvNameVideo = findViewById(R.id.tvVideoName);
        btnRateApp = findViewById(R.id.btnRateApp);
        btnShareVideo = findViewById(R.id.btnShareVideo);
        btnDeleteVideo = findViewById(R.id.btnDeleteViewVideo);
        backgroundVideo = findViewById(R.id.frameBackgroundVideoView);
        frameLayout = findViewById(R.id.videoSurfaceContainerVideoView);
        mVideoSurface = findViewById(R.id.mVideoView);

        btnBack.setOnClickListener(this);
        btnRateApp.setOnClickListener(this);
        btnShareVideo.setOnClickListener(this);
        btnDeleteVideo.setOnClickListener(this);
        backgroundVideo.setOnTouchListener(this);
        mVideoSurface.setOnTouchListener(this);

        // The title is the last path segment, e.g. "/sdcard/Movies/rec_01.mp4" shows "rec_01.mp4".
        if (!filePath.equals("")) {
            String[] split = filePath.split("/");
            tvNameVideo.setText(split[split.length - 1]);
            initMediaPlayer();
        } else {
            Toast.makeText(this, getString(R.string.play_video_error), Toast.LENGTH_LONG).show();
            finish();

        }
        // Starts the hide countdown with the controls visible.
        isShowControl = true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // surfaceDestroyed and exit() null the player. Coming back needs a fresh player plus a new
        // surface callback and controller from initMediaPlayer; the old callback removed itself
        // with the surface, and the old controller is removed here.
        if (mMediaPlayer[0] == null) {
            frameLayout.removeView(controller);
            mMediaPlayer[0] = new MediaPlayer();
            initMediaPlayer();
        }
        // Cleared before a new hide thread starts. onStop sets it again, which ends the loop of
        // any running thread, and the new thread takes over from one still running.
        stopThread = false;
        layoutControl.setVisibility(View.VISIBLE);
        // Each return to the foreground shows the controls again and grants a full five idle
        // seconds before they hide.
        countDown = 5;
        runThreadShowControl();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart delivers any sticky EventItemSelect posted before this activity
        // existed; onStop pairs it with unregister.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the hide loop while the activity is not visible.
        stopThread = true;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBackVideoView:
                finish();
                break;

            case R.id.btnDeleteViewVideo:
                if (!filePath.equals("")) {
                    HomeFragment.isLoading = false;
                    DialogUtils.OnResultClickDialog onResultClickDialog = new DialogUtils.OnResultClickDialog() {
                        @Override
                        public void onResultOk() {
                            // On success: toast the count, report the index to the listener if an
                            // event supplied one, then close; on failure: toast and stay on the
                            // video.
                            DeleteMediaSuccess deleteMediaSuccess = new DeleteMediaSuccess() {
                                @Override
                                public void deleteSuccess(boolean isSuccess, int count, ArrayList<String> deletedPaths) {
                                    if (isSuccess) {
                                        Toast.makeText(ActivityPlayVideo.this, getString(R.string.delete_success_multi, count), Toast.LENGTH_SHORT).show();
                                        if (indexVideo != -1) {
                                            iReloadFileDelete.reload(indexVideo);
                                        }
                                        finish();
                                    } else {
                                        Toast.makeText(ActivityPlayVideo.this, getString(R.string.delete_failed, count), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            // Installs a VmPolicy built with no detections, replacing any earlier
                            // policy before the file is handed to the delete helper; the share
                            // branch does the same.
                            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                            StrictMode.setVmPolicy(builder.build());
                            BaseAction.deleteBA(ActivityPlayVideo.this, deleteMediaSuccess, tempListPath);
                        }

                        @Override
                        public void onResultCancel() {

                        }
                    };
                    DialogUtils.showAlertDialogConfirm(this, getString(R.string.delete_one_dialog_title), getString(R.string.yes), getString(R.string.no), onResultClickDialog, true);
                }
                break;

            case R.id.btnShareVideo:
                if (!filePath.equals("")) {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    BaseAction.shareBA(this, 101, tempListPath, false);
                }
                break;

            case R.id.btnRateApp:
                AppUtils.rateApp(this, true);
                break;
        }
    }

    private void runThreadShowControl() {
        // Hides the control bar after a few seconds without touches
        threadShowControl = new Thread() {
            @Override
            public void run() {
                super.run();
                // Runs until onStop sets stopThread or runThreadShowControl starts a newer thread.
                while (!stopThread && threadShowControl == this) {
                    if (isShowControl) {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // One decrement per second while shown: 5, 4, 3, 2, 1, 0 hides the bar
                        // after about five seconds, and the posted task resets the count to 5.
                        countDown--;
                        if (countDown == 0) {
                            // View changes must run on the main looper, so the hide is posted
                            // there.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    layoutControl.setVisibility(View.GONE);
                                    isShowControl = false;
                                    countDown = 5;
                                }
                            });
                        }
                    }
                }
            }
        };
        threadShowControl.start();
    }

    /**
     * Lombok lets checked exceptions escape this method without a throws clause.
     */
    @SneakyThrows
    private void initMediaPlayer() {
        // Shared with the controller's isComplete: set by the completion listener, cleared
        // whenever playback starts.
        boolean[] completed = new boolean[1];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int[] width = {0};
        int[] height = {0};
        String durationString = "";
        try {
            // If the retriever rejects the path with IllegalArgumentException, width, height and
            // duration keep their defaults of 0 and "".
            retriever.setDataSource(filePath);
            width[0] = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height[0] = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        long duration = 0;
        // A missing or empty duration stays 0, so the length label shows zero time.
        if (durationString != null && !durationString.equals("")) {
            duration = Long.parseLong(durationString);
        }
        retriever.release();
        // Milliseconds to whole seconds, e.g. 95000 ms becomes 95 before formatting.
        String timeLength = AppUtils.changeCountTimeToString((int) (duration / 1000));
        retriever.release();
        final int[] widthFra = {0};
        final int[] heightFra = {0};
        // Fit the video into the container while keeping its aspect ratio
        frameLayout.post(new Runnable() {
            @Override
            public void run() {
                widthFra[0] = frameLayout.getWidth();
                heightFra[0] = frameLayout.getHeight();
                // Portrait video fills the height first, landscape fills the width, and either is
                // scaled down if it overflows. E.g. video 720x1280 in a 1080x2000 frame: ratio
                // 1.78, height 2000 gives width 1125 > 1080, so width 1080 and height 1920. Video
                // 1920x1080: ratio 0.5625, width 1080, height 607, which fits.
                float ratio = (float) height[0] / width[0];
                if (height[0] > width[0]) {
                    height[0] = heightFra[0];
                    width[0] = (int) (height[0] / ratio);
                    if (width[0] > widthFra[0]) {
                        width[0] = widthFra[0];
                        height[0] = (int) (width[0] * ratio);
                    }

                } else {
                    width[0] = widthFra[0];
                    height[0] = (int) (width[0] * ratio);
                    if (height[0] > heightFra[0]) {
                        height[0] = heightFra[0];
                        width[0] = (int) (height[0] / ratio);
                    }
                }
                Log.d(TAG, "surfaceChanged: " + width[0] + "_" + height[0] + "_" + widthFra[0] + "+" + heightFra[0]);
                mVideoSurface.adjustSize(widthFra[0], heightFra[0], width[0], height[0]);
            }
        });

        // The player can only draw once the surface exists, so display and asynchronous prepare
        // happen in surfaceCreated; the data source and the listener that starts playback are set
        // further below in this method.
        mVideoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {


                try {
                    mMediaPlayer[0].setDisplay(surfaceHolder);
                    mMediaPlayer[0].prepareAsync();
                } catch (IllegalStateException | NullPointerException e) {
                    // Errors are logged to Crashlytics and not thrown, leaving the screen without
                    // playback.
                    FirebaseCrashlytics.getInstance().log(e.toString());
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                Log.d(TAG, "surfaceChanged: " + i1 + "_" + i2);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Releases the player when the surface goes away; onResume sees null and builds a
                // fresh one.
                if (mMediaPlayer[0] != null) {
                    mMediaPlayer[0].reset();
                    mMediaPlayer[0].release();
                    mMediaPlayer[0] = null;
                }
                // Removed so a later surface does not call back into this player's old handler.
                surfaceHolder.removeCallback(this);
            }
        });
        // Each control callback checks for a released player and then does nothing or reports 0 or
        // false.
        controller = new VideoControllerView.Builder(this, new VideoControllerView.MediaPlayerControlListener() {
            @Override
            public void start() {

                if (mMediaPlayer[0] != null) {
                    mMediaPlayer[0].start();
                    controller.toggleControllerView();
                    completed[0] = false;
                }
            }

            @Override
            public void pause() {
                if (mMediaPlayer[0] != null) {
                    mMediaPlayer[0].pause();
                }
            }

            @Override
            public int getDuration() {
                if (mMediaPlayer[0] != null) {
                    return mMediaPlayer[0].getDuration();
                } else {
                    return 0;
                }
            }

            @Override
            public int getCurrentPosition() {
                if (mMediaPlayer[0] != null) {
                    return mMediaPlayer[0].getCurrentPosition();
                } else {
                    return 0;
                }

            }

            @Override
            public void seekTo(int pos) {
                if (mMediaPlayer[0] != null) {
                    mMediaPlayer[0].seekTo(pos);
                }

            }

            @Override
            public boolean isPlaying() {
                if (mMediaPlayer[0] != null) {
                    return mMediaPlayer[0].isPlaying();
                }
                return false;
            }

            @Override
            public int getBufferPercentage() {
                // No buffering is tracked; always reports 0.
                return 0;
            }

            @Override
            public boolean isComplete() {
                return completed[0];
            }

            @Override
            public void exit() {
                if (mMediaPlayer[0] != null) {
                    mMediaPlayer[0].reset();
                    mMediaPlayer[0].release();
                    mMediaPlayer[0] = null;
                }
            }
        }).withVideoSurfaceView(mVideoSurface)
                .canSeekVideo(true)
                .pauseIcon(R.drawable.bt_pause)
                .playIcon(R.drawable.bt_play)
                .build(frameLayout);
        controller.setTimeLengthVideo(timeLength);
        try {
            // Playback uses the music audio stream.
            mMediaPlayer[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer[0].setDataSource(filePath);

            // Once prepared: show the surface, start playing, toggle the controller and clear the
            // completed flag.
            mMediaPlayer[0].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mVideoSurface.setVisibility(View.VISIBLE);
                    mMediaPlayer[0].start();
                    controller.toggleControllerView();
                    completed[0] = false;
                }
            });
            mMediaPlayer[0].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    completed[0] = true;
                }
            });
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.play_video_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any touch on the surface or background shows the bar and restarts the five-second countdown;
     * returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        controller.toggleControllerView();
        countDown = 5;
        isShowControl = true;
        layoutControl.setVisibility(View.VISIBLE);
        return false;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getInterface(EventItemSelect eventItemSelect) {
        if (eventItemSelect != null) {
            iReloadFileDelete = eventItemSelect.getiReloadFileDelete();
            indexVideo = eventItemSelect.getIndex();
            // Removed after reading so the same selection is not delivered again on the next
            // registration.
            EventBus.getDefault().removeStickyEvent(eventItemSelect);
        }
    }
}
