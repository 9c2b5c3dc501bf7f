package com.obtedor.screenrecorder.model;

import android.content.Context;
import android.os.AsyncTask;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.obtedor.screenrecorder.model.event.EventReloadFile;
import com.obtedor.screenrecorder.model.event.EventSuccessMergeVideo;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins the MP4 files of the list, in order, into a new file of typeFolder: the video tracks one
 * after another, and the audio tracks likewise. Then posts EventSuccessMergeVideo, typed
 * TYPE_MERGE_RECODER for the recorder's segments and TYPE_MERGE for the Videos tab, which also
 * gets a reload of its list.
 */
public class MergeVideo extends AsyncTask<ArrayList<String>, Void, String> {
    private Context context;
    private boolean fromRecorder;
    private int typeFolder;

    public MergeVideo(Context context, boolean fromRecorder, int typeFolder) {
        this.context = context.getApplicationContext();
        this.fromRecorder = fromRecorder;
        this.typeFolder = typeFolder;
    }

    /**
     * Returns the merged file's path, or null when a file cannot be read or joined.
     */
    @Override
    protected String doInBackground(ArrayList<String>... lists) {
        String outPath = SharedPreferenceUtils.getFileName(context, typeFolder);
        List<Track> tracks = new ArrayList<>();
        try {
            for (String path : lists[0]) {
                tracks.addAll(MovieCreator.build(path).getTracks());
            }
            List<Track> videoTracks = new ArrayList<>();
            List<Track> audioTracks = new ArrayList<>();
            for (Track track : tracks) {
                if (track.getHandler().equals("vide")) {
                    videoTracks.add(track);
                } else if (track.getHandler().equals("soun")) {
                    audioTracks.add(track);
                }
            }
            Movie movie = new Movie();
            movie.addTrack(new AppendTrack(videoTracks.toArray(new Track[0])));
            if (!audioTracks.isEmpty()) {
                movie.addTrack(new AppendTrack(audioTracks.toArray(new Track[0])));
            }
            FileOutputStream out = new FileOutputStream(outPath);
            try {
                new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
            } finally {
                out.close();
            }
            return outPath;
        } catch (Exception e) {
            new File(outPath).delete();
            return null;
        } finally {
            // Closes the input files the tracks read from.
            for (Track track : tracks) {
                try {
                    track.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    protected void onPostExecute(String outPath) {
        EventBus.getDefault().post(new EventSuccessMergeVideo(outPath != null, outPath,
                fromRecorder ? EventSuccessMergeVideo.TYPE_MERGE_RECODER : EventSuccessMergeVideo.TYPE_MERGE));
        if (outPath != null && !fromRecorder) {
            EventBus.getDefault().post(new EventReloadFile(true, EventReloadFile.TYPE_VIDEO));
        }
    }
}
