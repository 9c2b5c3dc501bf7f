/*
 * Tests the trim feature end to end under Robolectric with real MP4 data. setUp builds a
 * 120-second MP4 in the recorder folder and registers its duration with the shadow metadata
 * retriever and media player, since nothing is decoded on the JVM. Each test opens
 * VideoTrimActivity, either through MainActivity's row menu and dialog or directly by intent. It
 * then sets the start and end seek bars and presses save. The output in the edit folder is
 * reopened with isoparser to check its duration or its sample-to-chunk table, and waitFor covers
 * the cut running off the main thread.
 */
package com.obtedor.screenrecorder.activities;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Trimming a listed video from the Videos tab's row menu (Edit > Trim), with real MP4 files cut by
 * isoparser.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTrimTest {
    private Application app;
    /**
     * Resolved through SharedPreferenceUtils with the edit-video folder type; the tests find the
     * trim output by listing this folder and counting or taking its files.
     */
    private File editFolder;
    /** 40 copies of b.mp4 (3 s, keyframe every 0.5 s): the Videos tab lists only files over 100000 bytes. */
    private File video;

    /**
     * Permissions and the overlay setting are put in place before any activity is built, so the
     * activities under test find them already granted.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        new SharedPreferenceUtils(app).putBoolean("first_open", true);
        editFolder = new File(SharedPreferenceUtils.getFolder(app, SharedPreferenceUtils.TYPE_FOLDER_EDIT_VIDEO));
        // MovieCreator.build takes a file path, so the classpath resource is first copied out to
        // the cache directory.
        File b = new File(app.getCacheDir(), "b.mp4");
        try (InputStream in = getClass().getResourceAsStream("/video/b.mp4")) {
            Files.copy(in, b.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Arrays.fill puts the same Track object in all 40 slots, and AppendTrack plays them one
        // after another: 40 × 3 s = 120 s, the duration registered below.
        Track[] copies = new Track[40];
        Arrays.fill(copies, MovieCreator.build(b.getPath()).getTracks().get(0));
        // Written into the recorder folder because that is the folder the first test expects the
        // Videos tab to list.
        video = new File(SharedPreferenceUtils.getFolder(app, SharedPreferenceUtils.TYPE_FOLDER_RECORDER), "clip.mp4");
        write(new Movie(Arrays.<Track>asList(new AppendTrack(copies))), video);
        // Both shadows are told 120000 ms for this exact path; the media player shadow is keyed by
        // the DataSource built from the same Uri the trim screen plays.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "120000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(video.getPath())),
                new ShadowMediaPlayer.MediaInfo(120000, 0));
    }

    @Test
    public void trimFromRowMenuWritesShorterVideoAndListsIt() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView list = main.get().findViewById(R.id.rcvAllVideo);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowNames(list).equals(Arrays.asList("clip.mp4"));
            }
        });

        // The popup menu is the most recently added window, so it is taken from the end of the
        // shadow WindowManager's view list and searched for its ListView.
        list.getChildAt(0).findViewById(R.id.btnMenuItemVideo).performClick();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.get().getWindowManager())).getViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The item is matched by id, not by position, so the menu's order may change without
            // breaking the test.
            if (((android.view.MenuItem) items.getItem(i)).getItemId() == R.id.menu_edit) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        // Lets the dialog opened by the Edit item show before it is looked up.
        ShadowLooper.idleMainLooper();
        // Index 1 is the dialog item that leads to the trim screen, as the two assertions after it
        // confirm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(VideoTrimActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(video.getPath(), open.getStringExtra("video"));

        // The activity is built from the captured intent, so it receives exactly the extras
        // MainActivity sent.
        final VideoTrimActivity trim = Robolectric.buildActivity(VideoTrimActivity.class, open).setup().get();
        assertEquals(video.getPath(), shadowOf((android.widget.VideoView) trim.findViewById(R.id.trimmerVideoView)).getVideoURIString());
        ((SeekBar) trim.findViewById(R.id.trimmerStartSeekBar)).setProgress(10200);
        ((SeekBar) trim.findViewById(R.id.trimmerEndSeekBar)).setProgress(70300);
        // Saving finishes the activity once the cut is written, so waiting for isFinishing is how
        // the test knows the file is complete.
        trim.findViewById(R.id.trimmerSaveButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return trim.isFinishing();
            }
        });

        // The cut widens to the keyframes at 10.0 s and 70.5 s.
        File[] edited = editFolder.listFiles();
        assertEquals(1, edited.length);
        Movie out = MovieCreator.build(edited[0].getPath());
        Track track = out.getTracks().get(0);
        // 70.5 − 10.0 = 60.5 s; the track duration is in timescale units, so dividing by the
        // timescale gives seconds, allowed 0.01 s of slack.
        assertEquals(60.5, (double) track.getDuration() / track.getTrackMetaData().getTimescale(), 0.01);
        // Closing the track releases the file it reads from.
        track.close();
        final List<String> expected = Arrays.asList("clip.mp4", edited[0].getName());
        // The row order is not fixed, so the check needs exactly two rows holding both names in
        // any order.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> names = rowNames(list);
                return names.size() == 2 && names.containsAll(expected);
            }
        });
        main.pause().stop().destroy();
    }

    @Test
    public void rangesThatCannotBeCutEndInOnError() throws Exception {
        // Opens the trim screen directly, with the same 120000 the shadows report passed as the
        // info extra.
        Intent open = new Intent(app, VideoTrimActivity.class).putExtra("video", video.getPath())
                .putExtra("info", 120000);
        final VideoTrimActivity trim = Robolectric.buildActivity(VideoTrimActivity.class, open).setup().get();
        SeekBar start = trim.findViewById(R.id.trimmerStartSeekBar);
        SeekBar end = trim.findViewById(R.id.trimmerEndSeekBar);
        View save = trim.findViewById(R.id.trimmerSaveButton);
        String invalid = app.getString(R.string.trimmer_invalid_range);
        start.setProgress(5000);
        end.setProgress(5000);
        save.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        // Clearing the toast makes the second assertion prove a new toast, not the first one still
        // being the latest.
        ShadowToast.reset();
        end.setProgress(2000);
        save.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());

        // A file that is not an MP4 reports the failure and leaves nothing in Video Edited.
        File broken = new File(app.getCacheDir(), "broken.mp4");
        // Three bytes cannot be parsed as an MP4 container, so the cut fails on the background
        // thread.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        final VideoTrimActivity trimBroken = Robolectric.buildActivity(VideoTrimActivity.class,
                new Intent(open).putExtra("video", broken.getPath())).setup().get();
        // Cleared so waitFor waits for the toast this save raises rather than one left from above.
        ShadowToast.reset();
        trimBroken.findViewById(R.id.trimmerSaveButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(app.getString(R.string.trimmer_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, editFolder.listFiles().length);
        // Neither refusal nor the failure may close the screen.
        assertFalse(trim.isFinishing() || trimBroken.isFinishing());
    }

    @Test
    public void cutInsideOneKeyFrameIntervalPutsEveryVideoSampleInAChunk() throws Exception {
        Intent open = new Intent(app, VideoTrimActivity.class).putExtra("video", video.getPath())
                .putExtra("info", 120000);
        final VideoTrimActivity trim = Robolectric.buildActivity(VideoTrimActivity.class, open).setup().get();
        // The info text starts out white before any range is chosen.
        assertEquals(Color.WHITE, ((TextView) trim.findViewById(R.id.trimmerInfoText)).getCurrentTextColor());
        ((SeekBar) trim.findViewById(R.id.trimmerStartSeekBar)).setProgress(10100);
        ((SeekBar) trim.findViewById(R.id.trimmerEndSeekBar)).setProgress(10300);
        trim.findViewById(R.id.trimmerSaveButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return trim.isFinishing();
            }
        });
        IsoFile out = new IsoFile(editFolder.listFiles()[0].getPath());
        SampleTableBox table = out.getMovieBox().getBoxes(TrackBox.class).get(0).getSampleTableBox();
        // The cut widens to the keyframes at 10.0 s and 10.5 s: one keyframe and its followers.
        int chunks = table.getChunkOffsetBox().getChunkOffsets().length;
        // Guards the sum below: with no chunks, a sample count of 0 would also match.
        assertTrue(chunks > 0);
        long inChunks = 0;
        // blowup expands the sample-to-chunk runs into one sample count per chunk across all chunk
        // offsets; their sum must equal the sample size box's count.
        for (long samples : table.getSampleToChunkBox().blowup(chunks)) {
            inChunks += samples;
        }
        assertEquals(table.getSampleSizeBox().getSampleCount(), inChunks);
        out.close();
    }

    /**
     * Builds the MP4 box tree for the movie and writes it through the stream's file channel; the
     * try block closes the file.
     */
    private static void write(Movie movie, File file) throws Exception {
        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(file)) {
            container.writeContainer(out.getChannel());
        }
    }

    /**
     * Reads only the rows currently laid out as children, in the order they appear on screen.
     */
    private static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.videoNameItemVideo)).getText().toString());
        }
        return names;
    }

    /**
     * Depth-first search that returns the first ListView found, or null if the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test in the loop condition makes a leaf view end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of about 50 ms each, roughly 10 s; the final assertion fails the test
        // if the condition still does not hold.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
