package com.obtedor.screenrecorder.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.utils.AppUtils;

/**
 * Play/pause button, seek bar and time text laid over the bottom of a video's container. It starts
 * shown; the caller's touch listener on the surface toggles it. The player is only asked for its
 * duration and position while it plays, because a player that is not prepared yet goes into its
 * error state when asked.
 */
public class VideoControllerView extends FrameLayout {
    private static final int SEEK_MAX = 1000;
    private final MediaPlayerControlListener mListener;
    private final int mPauseIcon, mPlayIcon;
    private final boolean mCanSeekVideo;
    private final ImageView mPlayButton;
    private final SeekBar mSeekBar;
    private final TextView mTimeText;
    private String mTimeLength = "";
    private int mDuration;
    private boolean mShowing = true;

    /**
     * Refreshes the views every second while the controller is shown.
     */
    private final Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            postDelayed(this, 1000);
        }
    };

    public interface MediaPlayerControlListener {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean isComplete();

        void exit();
    }

    private VideoControllerView(Builder builder) {
        super(builder.context);
        mListener = builder.listener;
        mPauseIcon = builder.pauseIcon;
        mPlayIcon = builder.playIcon;
        mCanSeekVideo = builder.canSeekVideo;
        LayoutInflater.from(builder.context).inflate(R.layout.view_video_controller, this);
        mPlayButton = findViewById(R.id.btnPlayController);
        mSeekBar = findViewById(R.id.seekBarController);
        mTimeText = findViewById(R.id.tvTimeController);
        mSeekBar.setMax(SEEK_MAX);
        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener.isPlaying()) {
                    mListener.pause();
                } else {
                    mListener.start();
                }
                updateProgress();
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // mDuration is known only once the video has played, so an unprepared player is
                // never asked to seek.
                if (fromUser && mCanSeekVideo && mDuration > 0) {
                    int position = (int) ((long) mDuration * progress / SEEK_MAX);
                    mListener.seekTo(position);
                    setTimeText(position);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        setTimeText(0);
        mPlayButton.setImageResource(mPlayIcon);
    }

    public void toggleControllerView() {
        mShowing = !mShowing;
        setVisibility(mShowing ? VISIBLE : GONE);
        removeCallbacks(mUpdateProgress);
        if (mShowing) {
            post(mUpdateProgress);
        }
    }

    /**
     * length is the video's whole duration as text, shown after the current position.
     */
    public void setTimeLengthVideo(String length) {
        mTimeLength = length;
        setTimeText(0);
    }

    private void setTimeText(int positionMs) {
        mTimeText.setText(AppUtils.changeCountTimeToString(positionMs / 1000) + " / " + mTimeLength);
    }

    private void updateProgress() {
        boolean playing = mListener.isPlaying();
        if (playing) {
            mDuration = mListener.getDuration();
            int position = mListener.getCurrentPosition();
            mSeekBar.setProgress(mDuration > 0 ? (int) ((long) SEEK_MAX * position / mDuration) : 0);
            setTimeText(position);
        } else if (mListener.isComplete()) {
            mSeekBar.setProgress(SEEK_MAX);
            setTimeText(mDuration);
        }
        mSeekBar.setSecondaryProgress(mListener.getBufferPercentage() * SEEK_MAX / 100);
        mPlayButton.setImageResource(playing ? mPauseIcon : mPlayIcon);
    }

    /**
     * Leaving the window (the screen or dialog closed) stops the refresh and lets the caller
     * release its player.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mUpdateProgress);
        mListener.exit();
    }

    public static class Builder {
        private final Context context;
        private final MediaPlayerControlListener listener;
        private boolean canSeekVideo;
        private int pauseIcon, playIcon;

        public Builder(Context context, MediaPlayerControlListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * The caller keeps its own touch listener on the surface (it toggles this controller), so
         * nothing is set on the surface here.
         */
        public Builder withVideoSurfaceView(SurfaceView surfaceView) {
            return this;
        }

        public Builder canSeekVideo(boolean canSeekVideo) {
            this.canSeekVideo = canSeekVideo;
            return this;
        }

        public Builder pauseIcon(int pauseIcon) {
            this.pauseIcon = pauseIcon;
            return this;
        }

        public Builder playIcon(int playIcon) {
            this.playIcon = playIcon;
            return this;
        }

        /**
         * Adds the controller along the bottom of anchor and returns it.
         */
        public VideoControllerView build(FrameLayout anchor) {
            VideoControllerView controller = new VideoControllerView(this);
            anchor.addView(controller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            controller.post(controller.mUpdateProgress);
            return controller;
        }
    }
}
