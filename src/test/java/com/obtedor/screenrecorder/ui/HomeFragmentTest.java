/*
 * Robolectric tests of the Videos tab that seed the recordings and edited folders with files whose
 * size, modification time and retriever duration they control, start the app with AppStart, and
 * act through rows, row menus, action mode and dialogs. The video helper writes zero-filled files
 * with a stubbed duration, while grow builds real MP4s for the merge, which reads actual content.
 * Rows sort newest first by modification time, so tests date files T0 plus or minus whole seconds
 * to fix their positions. A merge reports through an EventSuccessMergeVideo that onMerged keeps
 * once a test registers; tearDown unregisters and stops the app.
 */
package com.obtedor.screenrecorder.ui;

import static com.obtedor.screenrecorder.ui.AppStart.settle;
import static com.obtedor.screenrecorder.ui.AppStart.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.activities.MainActivity;
import com.obtedor.screenrecorder.model.event.EventReloadFile;
import com.obtedor.screenrecorder.model.event.EventSuccessMergeVideo;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Videos tab: listing, rename, delete, merge and share, as a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Base modification time; the seconds added to or taken from it alone decide the row order.
     */
    private static final long T0 = 1_600_000_000_000L;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Folder paths have names appended directly, so they end in a separator, as the merge test's
     * comparison relies on.
     */
    private final String rec = SharedPreferenceUtils.getFolder(app, SharedPreferenceUtils.TYPE_FOLDER_RECORDER);
    private final String edited = SharedPreferenceUtils.getFolder(app, SharedPreferenceUtils.TYPE_FOLDER_EDIT_VIDEO);
    private MainActivity activity;
    /**
     * Set by onMerged when a merge finishes; null until then.
     */
    private EventSuccessMergeVideo merged;

    @After
    public void tearDown() {
        // Unregisters before the app stops, so no later test's merge reaches this instance.
        EventBus.getDefault().unregister(this);
        AppStart.stop();
    }

    @Test
    public void listsVideosOfBothFoldersNewestFirst() throws IOException {
        // 150_000 bytes is 150000 / 1048576 = 0.143 MB, shown as 0.14, and 65_000 ms is shown as
        // 01:05.
        video(rec, "Recorder_1.mp4", 150_000, T0, 65_000);
        // 2_500_000 bytes is 2.384 MB, shown as 2.38.
        video(edited, "Edited_1.mp4", 2_500_000, T0 + 1000, 3_000);
        String tooSmall = video(rec, "Recorder_0.mp4", 500, T0, 1_000);
        // An edited file the retriever cannot open is listed without a duration.
        String broken = video(edited, "Edited_0.mp4", 150_000, T0 - 1000, 0);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new RuntimeException("setDataSource failed"));
        activity = AppStart.start();
        // Three rows out of four files: the 500-byte recording is not listed.
        assertEquals(3, list().getChildCount());
        // Order mixes both folders by date: Edited_1 at T0 + 1000, Recorder_1 at T0, Edited_0 at
        // T0 - 1000.
        assertRow(0, "Edited_1.mp4", "2.38", "00:03");
        assertRow(1, "Recorder_1.mp4", "0.14", "01:05");
        assertRow(2, "Edited_0.mp4", "0.14", "00:00");
        // The scan drops files too small to be recordings, deleting them from its background thread.
        assertFalse(new File(tooSmall).exists());
        assertFalse(shown(activity.findViewById(R.id.tvEmptyAllVideo)));
    }

    @Test
    public void listsSecondFolderWhenFirstIsUnreadable() throws IOException {
        // A file stands where the recordings folder should be, so that folder cannot be listed.
        File first = new File(rec);
        // delete succeeds only on an empty folder, and && skips createNewFile if it fails, so the
        // assert checks both steps.
        assertTrue(first.delete() && first.createNewFile());
        video(edited, "Edited_1.mp4", 150_000, T0, 2_000);
        activity = AppStart.start();
        // The edited folder is still listed, so the scan carries on past the unreadable folder.
        assertEquals(1, list().getChildCount());
        assertEquals("Edited_1.mp4", text(0, R.id.videoNameItemVideo));
    }

    @Test
    public void rowsKeepTheirVideosWhileAReloadScans() throws Exception {
        String shown = video(rec, "Recorder_1.mp4", 150_000, T0, 2_000);
        activity = AppStart.start();
        video(rec, "Recorder_2.mp4", 150_000, T0 + 1000, 2_000);
        // A new recording asks the list to reload; the row shown is tapped before the list is redrawn.
        EventBus.getDefault().post(new EventReloadFile(true, EventReloadFile.TYPE_VIDEO));
        // Lets the reload's background scan finish while its result stays queued on the main
        // looper, so the adapter still holds the one old row.
        AppStart.scanned();
        row(0).performClick();
        // The started intent carries the tapped file's path as its action, showing the old row
        // still maps to Recorder_1.
        assertEquals(shown, shadowOf(activity).getNextStartedActivity().getAction());
        settle();
        // After settle the queued result reaches the list, and Recorder_2 at T0 + 1000 sorts
        // above.
        assertEquals(2, list().getChildCount());
        assertEquals("Recorder_2.mp4", text(0, R.id.videoNameItemVideo));
    }

    @Test
    public void showsEmptyTextWithoutVideos() {
        activity = AppStart.start();
        assertTrue(shown(activity.findViewById(R.id.tvEmptyAllVideo)));
        assertFalse(shown(list()));
    }

    @Test
    public void renameFromRowMenuRenamesFileAndRow() throws IOException {
        String old = video(rec, "Recorder_1.mp4", 150_000, T0, 2_000);
        // Registers a duration for the new path ahead of time, since the rescanned row reads
        // metadata by path.
        ShadowMediaMetadataRetriever.addMetadata(rec + "clip.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        activity = AppStart.start();
        rowMenu(0, R.id.menu_edit);
        // Edit opens a choice dialog whose first item leads to the name prompt.
        shadowOf(AppStart.dialog()).clickOnItem(0);
        AlertDialog ask = AppStart.dialog();
        ((EditText) shadowOf(ask).getView()).setText("clip");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(new File(old).exists());
        assertTrue(new File(rec + "clip.mp4").exists());
        assertEquals(1, list().getChildCount());
        assertEquals("clip.mp4", text(0, R.id.videoNameItemVideo));
    }

    @Test
    public void renameThatFailsSaysSo() throws IOException {
        String old = video(rec, "Recorder_1.mp4", 150_000, T0, 2_000);
        activity = AppStart.start();
        rowMenu(0, R.id.menu_edit);
        shadowOf(AppStart.dialog()).clickOnItem(0);
        AlertDialog ask = AppStart.dialog();
        // The new name leads into a folder that does not exist, so the rename cannot happen.
        ((EditText) shadowOf(ask).getView()).setText("no/such");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The original file remains, and the failure is reported by toast.
        assertTrue(new File(old).exists());
        assertEquals(activity.getString(R.string.rename_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteOneFromRowMenuRemovesFileAndRow() throws IOException {
        String older = video(rec, "Recorder_1.mp4", 150_000, T0, 2_000);
        String newer = video(rec, "Recorder_2.mp4", 150_000, T0 + 1000, 2_000);
        activity = AppStart.start();
        // Row 0 is Recorder_2, the newer file.
        rowMenu(0, R.id.menu_delete);
        AppStart.confirm();
        assertFalse(new File(newer).exists());
        assertTrue(new File(older).exists());
        // The deleted path is also handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(newer));
        assertEquals(1, list().getChildCount());
        assertEquals("Recorder_1.mp4", text(0, R.id.videoNameItemVideo));
    }

    @Test
    public void deleteSeveralInActionModeRemovesFilesAndRows() throws IOException {
        String kept = video(rec, "Recorder_1.mp4", 150_000, T0, 2_000);
        String second = video(rec, "Recorder_2.mp4", 150_000, T0 + 1000, 2_000);
        String first = video(edited, "Edited_3.mp4", 150_000, T0 + 2000, 2_000);
        activity = AppStart.start();
        // Rows 0 and 1 are Edited_3 at T0 + 2000 and Recorder_2 at T0 + 1000, the two newest
        // across both folders.
        select(0, 1);
        AppStart.action(activity, R.id.menu_delete);
        AppStart.confirm();
        assertFalse(new File(first).exists());
        assertFalse(new File(second).exists());
        assertTrue(new File(kept).exists());
        assertEquals(1, list().getChildCount());
        assertEquals("Recorder_1.mp4", text(0, R.id.videoNameItemVideo));
    }

    @Test
    public void mergeJoinsTwoVideosIntoOneListedMp4() throws IOException {
        // Copies of the small test videos joined end to end, so each passes the list's size rule.
        grow("a", 25, rec + "Recorder_a.mp4", T0 + 1000, 50_000);
        grow("b", 25, rec + "Recorder_b.mp4", T0, 75_000);
        activity = AppStart.start();
        // Registered after start, so merged stays null until the merge posts its result; the
        // settle inside action lets the merge finish before the asserts.
        EventBus.getDefault().register(this);
        select(0, 1);
        AppStart.action(activity, R.id.menu_merge);
        assertTrue(merged.isSuccess());
        assertEquals(EventSuccessMergeVideo.TYPE_MERGE, merged.getTypeTranfer());
        File out = new File(merged.getPathFile());
        // getParent drops the trailing separator, which is added back for the comparison.
        assertEquals(edited, out.getParent() + File.separator);
        // Merge_ followed by eight digits, a dash, six digits and .mp4.
        assertTrue(out.getName().matches("Merge_\\d{8}-\\d{6}\\.mp4"));
        Track track = MovieCreator.build(out.getPath()).getTracks().get(0);
        // Duration in timescale units divided by the timescale gives seconds; 125 s matches the 50
        // s and 75 s registered for the two inputs, within 0.01 s.
        assertEquals(125.0, (double) track.getDuration() / track.getTrackMetaData().getTimescale(), 0.01);
        // Releases the file the parsed track reads from.
        track.close();
        // The two inputs remain next to the merged file, which is newest because it was just
        // written.
        assertEquals(3, list().getChildCount());
        assertEquals(out.getName(), text(0, R.id.videoNameItemVideo));
    }

    @Test
    public void mergeOfUnreadableFilesWritesNothing() throws IOException {
        // Zero-filled bytes hold no MP4 structure, so the merge cannot parse these files.
        video(edited, "Edited_1.mp4", 150_000, T0, 0);
        video(edited, "Edited_2.mp4", 150_000, T0 + 1000, 0);
        activity = AppStart.start();
        EventBus.getDefault().register(this);
        select(0, 1);
        AppStart.action(activity, R.id.menu_merge);
        // A failed merge still posts its event, with success false.
        assertFalse(merged.isSuccess());
        // No partial output is left behind: only the two inputs remain in the edited folder.
        assertEquals(2, new File(edited).list().length);
        assertEquals(2, list().getChildCount());
    }

    @Test
    public void shareSendsOneOrSeveralFiles() throws IOException {
        String older = video(rec, "Recorder_1.mp4", 150_000, T0, 2_000);
        String newer = video(rec, "Recorder_2.mp4", 150_000, T0 + 1000, 2_000);
        activity = AppStart.start();
        // A single file goes out as ACTION_SEND with one stream Uri, here for Recorder_2 in row 0.
        rowMenu(0, R.id.menu_share);
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.fromFile(new File(newer)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Selection order sets the Uri order: row 0, newer, then row 1, older.
        select(0, 1);
        AppStart.action(activity, R.id.menu_share);
        send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(new File(newer)), Uri.fromFile(new File(older))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // The share ended the selection, so a tap plays the video again.
        row(0).performClick();
        assertEquals(newer, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Subscribe
    public void onMerged(EventSuccessMergeVideo event) {
        merged = event;
    }

    /** A file of size bytes dated time, with the duration the retriever reports for it. */
    private String video(String folder, String name, int size, long time, int ms) throws IOException {
        // folder already ends with a separator.
        String path = folder + name;
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Only length and date matter to the listing; the duration comes from the retriever
            // stub, not the content.
            out.write(new byte[size]);
        }
        new File(path).setLastModified(time);
        // The stub answers by path, so any retriever opened on this path reports ms.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        return path;
    }

    /** n copies of a test video joined with isoparser into dst. */
    private void grow(String name, int n, String dst, long time, int ms) throws IOException {
        // Copied to a real file because MovieCreator builds from a path.
        File src = new File(app.getCacheDir(), name + ".mp4");
        Files.copy(getClass().getResourceAsStream("/video/" + name + ".mp4"), src.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Track[] tracks = new Track[n];
        for (int i = 0; i < n; i++) {
            // Each pass parses the file again, giving n separate tracks that AppendTrack joins in
            // order.
            tracks[i] = MovieCreator.build(src.getPath()).getTracks().get(0);
        }
        Movie movie = new Movie();
        movie.addTrack(new AppendTrack(tracks));
        try (FileOutputStream out = new FileOutputStream(dst)) {
            // The builder turns the movie into an MP4 container, written through the stream's
            // channel.
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        // Closed only after writing, because the builder reads samples from the tracks while it
        // writes.
        for (Track track : tracks) {
            track.close();
        }
        new File(dst).setLastModified(time);
        // The list's duration column still comes from this stub, not from the real file length.
        ShadowMediaMetadataRetriever.addMetadata(dst, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rcvAllVideo);
    }

    private View row(int position) {
        // Throws NullPointerException if no holder is bound at that position.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void assertRow(int position, String name, String megabytes, String time) {
        assertEquals(name, text(position, R.id.videoNameItemVideo));
        // Expected text is built from the app's own format string, so only the megabyte figure is
        // checked.
        assertEquals(activity.getString(R.string.size_video, megabytes), text(position, R.id.videoSizeItemVideo));
        assertEquals(time, text(position, R.id.tvSumTimeItemVideo));
    }

    /** Long-presses one row, which starts the action mode, then taps another. */
    private void select(int first, int second) {
        row(first).performLongClick();
        // Settles so action mode is up before the second tap, which then adds to the selection.
        settle();
        row(second).performClick();
        settle();
    }

    /** Opens a row's menu and taps an entry of the popup list it shows in a window of its own. */
    private void rowMenu(int position, int itemId) {
        row(position).findViewById(R.id.btnMenuItemVideo).performClick();
        // The popup is the most recently added window, so the last window view is searched for its
        // list.
        ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView menu = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                // Clicks with no item view, using the index as both position and id.
                menu.performItemClick(null, i, i);
            }
        }
        settle();
    }

    private static ListView listIn(View view) {
        // Descends only through first children, so the ListView must lie on that chain or the cast
        // fails.
        while (!(view instanceof ListView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return (ListView) view;
    }

    /** The intent inside the share chooser the activity started. */
    private Intent shared() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share goes through a chooser whose EXTRA_INTENT holds the actual send intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
