/*
 * Shows a full-width overlay dialog that previews the video file at the given path and lets the
 * user share, edit, delete or close it, with an optional star-rating panel. The constructor builds
 * one click listener that routes every button by view id and sets the window type. initView then
 * wires the layout, and the constructor shows the dialog. initView reads the file's size and
 * length with MediaMetadataRetriever, fits the video surface into its container once it is laid
 * out, and hands a MediaPlayer to a VideoControllerView through a listener. The player is prepared
 * when the surface appears and released when the surface goes away or the controller exits. The
 * rating panel keeps the chosen star count in mStar, and a saved preference flag hides the panel
 * for good once the user rates or declines.
 */
package com.obtedor.screenrecorder.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.activities.MainActivity;
import com.obtedor.screenrecorder.model.DeleteMediaSuccess;
import com.obtedor.screenrecorder.utils.AppUtils;
import com.obtedor.screenrecorder.utils.DialogUtils;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;
import com.obtedor.screenrecorder.utils.ToastUtils;
import com.obtedor.screenrecorder.utils.base.BaseAction;
import com.obtedor.screenrecorder.view.ResizeSurfaceView;
import com.obtedor.screenrecorder.view.VideoControllerView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Creating an instance shows it at once, since the constructor ends by calling show(), so callers
 * need not call show themselves.
 */
public class PreviewDialog extends Dialog {

    /**
     * Preference key for the rated flag; once it is true, initView keeps the rating panel hidden
     * on every later dialog.
     */
    private static final String IS_RATED = "is_rated";

    private Context mContext;
    private SharedPreferenceUtils sharedPreferenceUtils;
    View.OnClickListener onClickListener;
    private String pathFile;
    /**
     * Holds only pathFile, added at the end of initView, so the share and delete actions each work
     * on this one file.
     */
    private ArrayList<String> temps = new ArrayList<>();
    private ViewGroup rateContainer;
    private TextView tvRate;
    private ImageView iv1, iv2, iv3, iv4, iv5;
    /**
     * Stars in display order, so index i is star i + 1; setStart relies on this order when
     * colouring them.
     */
    private ImageView[] iv_array = new ImageView[5];
    private LinearLayout ivStartContainer;
    /**
     * Chosen star count from 1 to 5, or -1 while none is picked; the Rate button does nothing but
     * a hint animation until it is set.
     */
    private int mStar = -1;


    public PreviewDialog(Context context, String path) {
        super(context, R.style.Theme_AppCompat_Dialog);
        this.mContext = context;
        this.pathFile = path;
        // One listener serves every button, told apart by view id; any id not listed, such as the
        // back button, falls to default and closes the dialog.
        this.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btExit:
                        rateContainer.setVisibility(View.GONE);
                        break;
                    case R.id.btNever:
                        sharedPreferenceUtils.putBoolean(IS_RATED, true);
                        rateContainer.setVisibility(View.GONE);
                        break;
                    case R.id.btRate:
                        // With no star chosen, pressing Rate only animates the stars as a hint,
                        // and the panel stays open with the flag unset.
                        if (mStar == -1) {
                            ivStartContainer.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.zoom_in_out_no_loop));
                            break;
                        } else if (mStar >= 4) {
                            final String appPackageName = mContext.getPackageName();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                            ToastUtils.showToast(mContext, mContext.getString(R.string.rta_dialog_thank_you));
                        } else {
                            try {
                                Intent messengerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.me/examplesupport"));
                                messengerIntent.setPackage("com.facebook.orca");
                                messengerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(messengerIntent);
                            } catch (ActivityNotFoundException e) {
                                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                                i.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.app_name));
                                i.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.rta_dialog_suggestions) + '\n');
                                try {
                                    mContext.startActivity(Intent.createChooser(i, "Send Email").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    ToastUtils.showToastCenter(mContext, mContext.getString(R.string.rta_dialog_suggestions));
                                } catch (ActivityNotFoundException ex) {
                                    ToastUtils.showToast(mContext, "There are no email clients installed.");
                                }
                            }
                        }
                        // Reached for any chosen star, whichever intent ran, so the panel will not
                        // show again on later dialogs.
                        sharedPreferenceUtils.putBoolean(IS_RATED, true);
                        rateContainer.setVisibility(View.GONE);
                        break;
                    case R.id.iv_star_1:
                        setStart(mContext, 1);
                        break;
                    case R.id.iv_star_2:
                        setStart(mContext, 2);
                        break;
                    case R.id.iv_star_3:
                        setStart(mContext, 3);
                        break;
                    case R.id.iv_star_4:
                        setStart(mContext, 4);
                        break;
                    case R.id.iv_star_5:
                        setStart(mContext, 5);
                        break;
                    case R.id.btnSharePreview:
                        // Replaces the process-wide VM policy with one that has no checks enabled
                        // before sharing; the same is done before deleting.
                        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                        StrictMode.setVmPolicy(builder.build());
                        BaseAction.shareBA(mContext, 101, temps, true);
                        break;
                    case R.id.btnEditPreview:
                        // Restarts MainActivity with action Edit in a new task, clearing the
                        // existing one, and then closes this dialog.
                        Intent intent = new Intent(mContext, MainActivity.class);
                        intent.setAction("Edit");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mContext.startActivity(intent);
                        dismiss();
                        break;
                    case R.id.btnDeletePreview:
                        // Deletion only happens after the user confirms in an alert dialog; cancel
                        // does nothing and leaves the preview open.
                        DialogUtils.OnResultClickDialog resultClickDialog = new DialogUtils.OnResultClickDialog() {
                            @Override
                            public void onResultOk() {
                                DeleteMediaSuccess deleteMediaSuccess = new DeleteMediaSuccess() {
                                    @Override
                                    public void deleteSuccess(boolean isSuccess, int count, ArrayList<String> listPath) {
                                        if (isSuccess) {
                                            // count is passed as the format argument of the
                                            // message.
                                            Toast.makeText(mContext, mContext.getString(R.string.delete_success_multi, count), Toast.LENGTH_SHORT).show();
                                            dismiss();
                                        } else {
                                            // On failure the dialog stays open, so the preview is
                                            // still available.
                                            Toast.makeText(mContext, mContext.getString(R.string.delete_failed, count), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                };
                                StrictMode.VmPolicy.Builder builder1 = new StrictMode.VmPolicy.Builder();
                                StrictMode.setVmPolicy(builder1.build());
                                BaseAction.deleteBA(mContext, deleteMediaSuccess, temps);
                            }

                            @Override
                            public void onResultCancel() {
                            }
                        };
                        DialogUtils.showAlertDialogConfirm(mContext, mContext.getString(R.string.delete_one_dialog_title),
                                mContext.getString(R.string.yes), mContext.getString(R.string.no), resultClickDialog, true);
                        break;
                    default:
                        dismiss();
                }
            }
        };
        // Must come before setContentView in initView, because window features cannot be requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // TYPE_SYSTEM_ALERT is used when AppUtils.isAndroid26() is false, otherwise
        // TYPE_APPLICATION_OVERLAY, which API 26 and later require for overlay windows; either one
        // lets the dialog draw over other apps once the overlay permission is granted.
        if (!AppUtils.isAndroid26()) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        } else {
            getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }

        initView();
        // Set after the content is in place so the window spans the full screen width.
        getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        show();
    }

    /**
     * Runs once from the constructor, before show(); the surface callback below only fires after
     * the window is shown, and by then the player's data source has been set.
     */
    private void initView() {
        setContentView(R.layout.dialog_finish_recoder_video);
        sharedPreferenceUtils = new SharedPreferenceUtils(mContext);
        rateContainer = findViewById(R.id.rate_container);

        if (!sharedPreferenceUtils.getBoolean(IS_RATED)) {
            rateContainer.setVisibility(View.VISIBLE);
        } else {
            rateContainer.setVisibility(View.GONE);
        }

        final ImageView imgThumbnail = findViewById(R.id.imgThumnailDialog);
        ImageView btnBack = findViewById(R.id.btnBackPreview);
        ImageView btnShare = findViewById(R.id.btnSharePreview);
        ImageView btnEdit = findViewById(R.id.btnEditPreview);
        ImageView btnDelete = findViewById(R.id.btnDeletePreview);
        ImageView frameBackground = findViewById(R.id.frameBackgroundVideo);

        // The thumbnail is decoded off the main thread and posted back to the main looper, because
        // views may only be changed on the UI thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(pathFile, MediaStore.Images.Thumbnails.MINI_KIND);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        imgThumbnail.setImageBitmap(thumbnail);
                    }
                });
            }
        }.start();

        final FrameLayout frameLayout = findViewById(R.id.videoSurfaceContainer);
        // held in an array so the listeners can clear it after release
        final MediaPlayer[] mMediaPlayer = {new MediaPlayer()};
        final boolean[] mIsComplete = new boolean[1];

        final ResizeSurfaceView mVideoSurface = findViewById(R.id.videoPreview);
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Width and height sit in arrays because the layout runnable below overwrites them with
        // the fitted size.
        final int[] widthRef = new int[1];
        final int[] videoHeight = new int[1];
        long durationMs = 0;
        try {

            retriever.setDataSource(pathFile);
            widthRef[0] = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight[0] = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                // If the duration is unparsable, durationMs stays 0 and the length shows as zero.
                durationMs = Long.parseLong(time);
            } catch (NumberFormatException e) {
            }
            retriever.release();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // If the metadata cannot be read, the size and length stay 0 and the rest of the
            // dialog is set up as usual; the retriever is released below.
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The duration is in milliseconds and is cut to whole seconds for the label: 83,500 ms
        // gives 83.
        String timeLength = AppUtils.changeCountTimeToString((int) (durationMs / 1000));
        // Releasing here also covers the path where reading threw before the first release;
        // anything thrown is rethrown unchecked through rethrow.
        try {
            retriever.release();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
        // size of the container frame

        final int[] widthFra = {0};
        final int[] heightFra = {0};
        // Posted so it runs after layout, when the container's width and height have been measured
        // instead of being 0.
        frameLayout.post(new Runnable() {
            @Override
            public void run() {
                widthFra[0] = frameLayout.getWidth();
                heightFra[0] = frameLayout.getHeight();
                // ratio is height over width, and the video's longer side is fitted to the
                // container first. Example: 1080x1920 in a 1000x800 frame gives ratio 1.78, height
                // 800 and width 450, which fits, so it is kept.
                float ratio = (float) videoHeight[0] / widthRef[0];
                if (videoHeight[0] > widthRef[0]) {
                    videoHeight[0] = heightFra[0];
                    widthRef[0] = (int) (videoHeight[0] / ratio);
                    if (widthRef[0] > widthFra[0]) {
                        widthRef[0] = widthFra[0];
                        videoHeight[0] = (int) (widthRef[0] * ratio);
                    }
                } else {
                    // Landscape or square video fills the width first. Example: 1920x1080 in a
                    // 1000x800 frame gives ratio 0.5625, width 1000 and height 562, which is under
                    // 800, so it is kept.
                    widthRef[0] = widthFra[0];
                    videoHeight[0] = (int) (widthRef[0] * ratio);
                    if (videoHeight[0] > heightFra[0]) {
                        videoHeight[0] = heightFra[0];
                        widthRef[0] = (int) (videoHeight[0] / ratio);
                    }
                }
                Log.d("##", "surfaceChanged " + widthRef[0] + "_" + videoHeight[0] + "_" + widthFra[0] + "+" + heightFra[0]);
                mVideoSurface.adjustSize(widthFra[0], heightFra[0], widthRef[0], videoHeight[0]);
            }
        });


        mVideoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // prepareAsync needs the data source set further down; on IllegalStateException
                // the message is logged to Crashlytics and the dialog closes.
                try {
                    mMediaPlayer[0].setDisplay(holder);
                    mMediaPlayer[0].prepareAsync();
                } catch (IllegalStateException e) {
                    FirebaseCrashlytics.getInstance().log(e.getMessage());
                    dismiss();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d("##", "surfaceChanged: " + width + "_" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player is nulled after release, so every controller callback below becomes a
                // no-op or returns 0 or false.
                if (mMediaPlayer[0] != null) {
                    mMediaPlayer[0].reset();
                    mMediaPlayer[0].release();
                    mMediaPlayer[0] = null;
                }
            }
        });

        // Bridges the controller's buttons and seek bar to the current player, checking for null
        // each time because the surface or exit may already have released it.
        VideoControllerView.Builder builder = new VideoControllerView.Builder(mContext, new VideoControllerView.MediaPlayerControlListener() {
            @Override
            public void start() {
                // Starting playback hides the thumbnail for good and clears the completion flag,
                // so the controller treats the video as playing again.
                if (mMediaPlayer[0] != null) {
                    mMediaPlayer[0].start();
                    imgThumbnail.setVisibility(View.GONE);
                    mIsComplete[0] = false;
                }
            }

            @Override
            public int getBufferPercentage() {
                // buffering progress is not tracked
                return 0;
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
                }
                return 0;
            }

            @Override
            public int getCurrentPosition() {
                if (mMediaPlayer[0] != null) {
                    return mMediaPlayer[0].getCurrentPosition();
                }
                return 0;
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
            public boolean isComplete() {
                // Set by the completion listener and cleared again by start and by onPrepared.
                return mIsComplete[0];
            }

            @Override
            public void exit() {
                // Same release as surfaceDestroyed; both check for null, so whichever runs second
                // does nothing.
                if (mMediaPlayer[0] != null) {
                    mMediaPlayer[0].reset();
                    mMediaPlayer[0].release();
                    mMediaPlayer[0] = null;
                }
            }
        });

        final VideoControllerView videoControllerView = builder.withVideoSurfaceView(mVideoSurface)
                .canSeekVideo(true)
                .pauseIcon(R.drawable.bt_pause)
                .playIcon(R.drawable.bt_play)
                .build(findViewById(R.id.videoSurfaceContainer));

        videoControllerView.setTimeLengthVideo(timeLength);

        // These steps only configure the player, while preparation starts later in surfaceCreated;
        // any exception thrown here is only printed.
        try {
            mMediaPlayer[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer[0].setDataSource(pathFile);
            mMediaPlayer[0].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The surface is shown once the player is ready, and the completion flag is
                    // reset for a fresh play.
                    mVideoSurface.setVisibility(View.VISIBLE);
                    mIsComplete[0] = false;
                }
            });

            mMediaPlayer[0].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mIsComplete[0] = true;
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Touches on the video or on the background toggle the controller; returning false leaves
        // the event unconsumed for the view's own handling.
        mVideoSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                videoControllerView.toggleControllerView();
                return false;
            }
        });
        frameBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                videoControllerView.toggleControllerView();
                return false;
            }
        });
        // The path list and click listeners are set last.
        temps.add(pathFile);
        // The rating views share onClickListener, so star and button presses go through the same
        // switch as the preview buttons.
        initRateDialog(this, onClickListener);
        btnBack.setOnClickListener(onClickListener);
        btnDelete.setOnClickListener(onClickListener);
        btnEdit.setOnClickListener(onClickListener);
        btnShare.setOnClickListener(onClickListener);
    }

    /**
     * Looks up the star views and rating buttons in the given dialog and wires them to the shared
     * listener, filling iv_array in star order; the rating title is hidden.
     */
    private void initRateDialog(Dialog dialog, View.OnClickListener onClickListener) {
        ivStartContainer = dialog.findViewById(R.id.iv_star_container);
        findViewById(R.id.tvRateTitle).setVisibility(View.GONE);
        iv1 = dialog.findViewById(R.id.iv_star_1);
        iv2 = dialog.findViewById(R.id.iv_star_2);
        iv3 = dialog.findViewById(R.id.iv_star_3);
        iv4 = dialog.findViewById(R.id.iv_star_4);
        iv5 = dialog.findViewById(R.id.iv_star_5);

        iv1.setOnClickListener(onClickListener);
        iv2.setOnClickListener(onClickListener);
        iv3.setOnClickListener(onClickListener);
        iv4.setOnClickListener(onClickListener);
        iv5.setOnClickListener(onClickListener);

        iv_array[0] = iv1;
        iv_array[1] = iv2;
        iv_array[2] = iv3;
        iv_array[3] = iv4;
        iv_array[4] = iv5;

        TextView btExit = dialog.findViewById(R.id.btExit);
        TextView btNever = dialog.findViewById(R.id.btNever);
        tvRate = dialog.findViewById(R.id.btRate);

        btExit.setOnClickListener(onClickListener);
        btNever.setOnClickListener(onClickListener);
        tvRate.setOnClickListener(onClickListener);
    }

    /**
     * Records the star count and redraws: stars up to it turn yellow, the rest turn blurred, and
     * the Rate label shows OK for four or more stars and the feedback text otherwise. Example:
     * star 3 colours indices 0 to 2 and blurs 3 and 4.
     */
    private void setStart(Context mContext, int star) {
        this.mStar = star;
        if (star >= 4) {
            tvRate.setText(mContext.getString(R.string.rta_dialog_ok));
        } else {
            tvRate.setText(mContext.getString(R.string.rta_dialog_feedback_title));
        }
        for (int i = 0; i < star; i++) {
            iv_array[i].setImageResource(R.drawable.ic_star_yellow);
        }
        for (int i = star; i < iv_array.length; i++) {
            if (i < iv_array.length) {
                iv_array[i].setImageResource(R.drawable.ic_star_blur);
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as RuntimeException at the call site, so a checked
        // exception passes without a throws clause; callers write throw rethrow(...) so the
        // compiler sees that branch end.
        throw (T) thrown;
    }
}
