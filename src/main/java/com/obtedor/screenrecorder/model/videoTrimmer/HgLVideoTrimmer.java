package com.obtedor.screenrecorder.model.videoTrimmer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.builder.Fragmenter;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.model.videoTrimmer.interfaces.OnHgLVideoListener;
import com.obtedor.screenrecorder.model.videoTrimmer.interfaces.OnTrimVideoListener;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Trims an MP4 file: a preview, start and end bars in milliseconds, the chosen times as text, and
 * Save and Cancel buttons. Save cuts the range on a background thread into the "Video Edited" folder.
 */
public class HgLVideoTrimmer extends FrameLayout {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VideoView mVideoView;
    private TextView mTvInfo;
    private SeekBar mSeekStart;
    private SeekBar mSeekEnd;
    private Uri mUri;
    private OnTrimVideoListener mOnTrimVideoListener;
    private OnHgLVideoListener mOnHgLVideoListener;
    /**
     * The running trim. A finished trim reports only while it is still this thread, so destroy()
     * silences it.
     */
    private Thread mTrimThread;

    public HgLVideoTrimmer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HgLVideoTrimmer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_video_trimmer, this);
        mVideoView = findViewById(R.id.trimmerVideoView);
        mTvInfo = findViewById(R.id.trimmerInfoText);
        mSeekStart = findViewById(R.id.trimmerStartSeekBar);
        mSeekEnd = findViewById(R.id.trimmerEndSeekBar);
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The preview shows the frame where the moved bar stands.
                mVideoView.seekTo(progress);
                showInfo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        mSeekStart.setOnSeekBarChangeListener(seekListener);
        mSeekEnd.setOnSeekBarChangeListener(seekListener);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The player's own length replaces the caller's once, keeping the chosen range
                // when the preview prepares again.
                if (mp.getDuration() > 0 && mp.getDuration() != mSeekEnd.getMax()) {
                    setMaxDuration(mp.getDuration());
                }
                if (mOnHgLVideoListener != null) {
                    mOnHgLVideoListener.onVideoPrepared();
                }
            }
        });
        findViewById(R.id.trimmerSaveButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startTrim();
            }
        });
        findViewById(R.id.trimmerCancelButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnTrimVideoListener.cancelAction();
            }
        });
    }

    /**
     * Sets the video's length in milliseconds, which both bars span, and chooses the whole video.
     */
    public void setMaxDuration(int maxDuration) {
        mSeekStart.setMax(maxDuration);
        mSeekEnd.setMax(maxDuration);
        mSeekStart.setProgress(0);
        mSeekEnd.setProgress(maxDuration);
        showInfo();
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        mOnTrimVideoListener = onTrimVideoListener;
    }

    public void setOnHgLVideoListener(OnHgLVideoListener onHgLVideoListener) {
        mOnHgLVideoListener = onHgLVideoListener;
    }

    /**
     * The Uri's path is the file that Save cuts, so a plain path parsed as a Uri works.
     */
    public void setVideoURI(Uri uri) {
        mUri = uri;
        mVideoView.setVideoURI(uri);
    }

    public void setVideoInformationVisibility(boolean visible) {
        mTvInfo.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Stops the preview and the running trim, whose result is then never reported.
     */
    public void destroy() {
        if (mTrimThread != null) {
            mTrimThread.interrupt();
            mTrimThread = null;
        }
        mVideoView.stopPlayback();
    }

    private void showInfo() {
        int start = mSeekStart.getProgress();
        int end = mSeekEnd.getProgress();
        mTvInfo.setText(getContext().getString(R.string.trimmer_info, formatTime(start),
                formatTime(end), formatTime(Math.max(0, end - start))));
    }

    /**
     * Milliseconds as minutes and seconds to a tenth, e.g. 61500 is "01:01.5".
     */
    private static String formatTime(int ms) {
        return String.format(Locale.US, "%02d:%04.1f", ms / 60000, ms % 60000 / 1000f);
    }

    private void startTrim() {
        final int start = mSeekStart.getProgress();
        final int end = mSeekEnd.getProgress();
        if (start >= end) {
            mOnTrimVideoListener.onError(getContext().getString(R.string.trimmer_invalid_range));
            return;
        }
        mOnTrimVideoListener.onTrimStarted();
        mTrimThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Thread self = Thread.currentThread();
                final File dst = new File(SharedPreferenceUtils.getFileName(getContext(),
                        SharedPreferenceUtils.TYPE_FOLDER_EDIT_VIDEO));
                boolean ok = true;
                try {
                    trim(new File(mUri.getPath()), dst, start, end);
                } catch (Exception e) {
                    e.printStackTrace();
                    dst.delete();
                    ok = false;
                }
                final boolean success = ok;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mTrimThread != self) {
                            dst.delete();
                            return;
                        }
                        mTrimThread = null;
                        if (success) {
                            mOnTrimVideoListener.getResult(Uri.fromFile(dst));
                        } else {
                            mOnTrimVideoListener.onError(getContext().getString(R.string.trimmer_failed));
                        }
                    }
                });
            }
        });
        mTrimThread.start();
    }

    /**
     * Writes src from startMs to endMs into dst. A video track can be cut only at its sync samples,
     * so the start moves back and the end forward to the nearest ones (or to the video's end); every
     * track is then cut at those times.
     */
    private static void trim(File src, File dst, int startMs, int endMs) throws IOException {
        Movie movie = MovieCreator.build(src.getPath());
        List<Track> tracks = movie.getTracks();
        try {
            double start = startMs / 1000.0;
            double end = endMs / 1000.0;
            for (Track track : tracks) {
                long[] syncSamples = track.getSyncSamples();
                if (syncSamples == null || syncSamples.length == 0) {
                    continue;
                }
                double[] times = sampleTimes(track);
                double syncStart = 0;
                double syncEnd = times[times.length - 1];
                for (long sample : syncSamples) {
                    double time = times[(int) sample - 1];
                    if (time <= start) {
                        syncStart = time;
                    } else if (time >= end) {
                        syncEnd = time;
                        break;
                    }
                }
                start = syncStart;
                end = syncEnd;
            }
            movie.setTracks(new LinkedList<Track>());
            for (Track track : tracks) {
                double[] times = sampleTimes(track);
                movie.addTrack(new CroppedTrack(track, firstSampleAt(times, start),
                        firstSampleAt(times, end)));
            }
            // One chunk per track from sample 1: the default fragmenter leaves a track with a
            // single sync sample in no chunk at all.
            DefaultMp4Builder builder = new DefaultMp4Builder();
            builder.setFragmenter(new Fragmenter() {
                @Override
                public long[] sampleNumbers(Track track) {
                    return new long[]{1};
                }
            });
            Container out = builder.build(movie);
            FileOutputStream fos = new FileOutputStream(dst);
            try {
                out.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }
        } finally {
            for (Track track : tracks) {
                track.close();
            }
        }
    }

    /**
     * Start time in seconds of each sample, then the track's end.
     */
    private static double[] sampleTimes(Track track) {
        long[] durations = track.getSampleDurations();
        double[] times = new double[durations.length + 1];
        for (int i = 0; i < durations.length; i++) {
            times[i + 1] = times[i] + (double) durations[i] / track.getTrackMetaData().getTimescale();
        }
        return times;
    }

    /**
     * Index of the first sample starting at or after time, or the sample count.
     */
    private static long firstSampleAt(double[] times, double time) {
        int i = 0;
        while (i < times.length - 1 && times[i] < time) {
            i++;
        }
        return i;
    }
}
