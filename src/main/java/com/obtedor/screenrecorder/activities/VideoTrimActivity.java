/*
 * Trims a video. The 'video' extra gives the source path and the 'info' extra a maximum duration,
 * defaulting to 10, for the HgLVideoTrimmer view, which reports back through OnTrimVideoListener
 * and OnHgLVideoListener. A progress dialog that the user can't dismiss is shown when trimming
 * starts and closed on a result, an error or a cancel. A successful trim posts a sticky
 * EventUpdateEditFile(true) and closes the screen.
 */
package com.obtedor.screenrecorder.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.model.event.EventUpdateEditFile;
import com.obtedor.screenrecorder.model.videoTrimmer.HgLVideoTrimmer;
import com.obtedor.screenrecorder.model.videoTrimmer.interfaces.OnHgLVideoListener;
import com.obtedor.screenrecorder.model.videoTrimmer.interfaces.OnTrimVideoListener;

import org.greenrobot.eventbus.EventBus;

public class VideoTrimActivity extends BaseActivity
        implements OnTrimVideoListener, OnHgLVideoListener {

    private ProgressDialog mProgressDialog;
    private HgLVideoTrimmer mVideoTrimmer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trim);
        String path = "";
        // Used when there is no intent; 10 is also the fallback when 'info' is absent.
        int time = 10;
        Intent intent = getIntent();
        if (intent != null) {
            path = intent.getStringExtra("video");
            time = intent.getIntExtra("info", 10);
        }
        mProgressDialog = new ProgressDialog(this);
        // Because the user can't dismiss it, only getResult, cancelAction and onError close the
        // dialog.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.trimming_progress));
        mVideoTrimmer = findViewById(R.id.timeLine);
        // Listeners, limit and URI are set only when the timeLine view is found in the layout.
        if (mVideoTrimmer != null) {
            mVideoTrimmer.setMaxDuration(time);
            mVideoTrimmer.setOnTrimVideoListener(this);
            mVideoTrimmer.setOnHgLVideoListener(this);
            mVideoTrimmer.setVideoURI(Uri.parse(path));
            mVideoTrimmer.setVideoInformationVisibility(true);

        }
        allAdUtils.loadBanner(this);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onVideoPrepared() {
    }

    @Override
    public void onTrimStarted() {
        mProgressDialog.show();

    }

    @Override
    public void getResult(final Uri uri) {
        Log.d("##", "getResult");
        mProgressDialog.cancel();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(VideoTrimActivity.this, getString(R.string.trim_success),
                        Toast.LENGTH_LONG)
                        .show();
                Log.d("##", "send TranferReloadFileEdit");

                // Because the event is sticky, EventBus keeps it for subscribers that register
                // after this screen closes.
                EventBus.getDefault().postSticky(new EventUpdateEditFile(true));
                finish();
            }
        });
    }

    @Override
    public void cancelAction() {
        mProgressDialog.cancel();
        mVideoTrimmer.destroy();
        finish();
    }

    @Override
    public void onError(final String message) {
        mProgressDialog.cancel();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoTrimActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void init() {

    }

    @Override
    public void onClick(View view) {

    }

}
