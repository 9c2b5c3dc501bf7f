/*
 * Robolectric tests of the Screenshots tab and of ServiceHandlingCapture. The png helper writes
 * real 8x8 PNG images into the capture folder with chosen modification times, which set the tiles'
 * newest-first order. Tab tests start the app through AppStart, switch tabs and act through the
 * grid, action mode and dialogs. The service test starts the service twice, with share and then
 * delete intents carrying a FileProvider Uri, without starting the activity, so tearDown stops the
 * app only when a test started it.
 */
package com.obtedor.screenrecorder.ui;

import static com.obtedor.screenrecorder.ui.AppStart.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import androidx.core.content.FileProvider;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.activities.MainActivity;
import com.obtedor.screenrecorder.model.event.EventReloadFile;
import com.obtedor.screenrecorder.service.ServiceHandlingCapture;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.lang.reflect.Field;

/**
 * The Screenshots tab, and the share and delete that the screenshot notification hands to
 * ServiceHandlingCapture as a Uri.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @After
    public void tearDown() {
        // stop would otherwise act on a controller and executor this test never created.
        if (activity != null) {
            AppStart.stop();
        }
    }

    @Test
    public void showsScreenshotsAndMultiDeleteRemovesThem() throws IOException {
        File oldest = png("Screenshot_1.png", 1000);
        File middle = png("Screenshot_2.png", 2000);
        File newest = png("Screenshot_3.png", 3000);
        activity = AppStart.start();
        AppStart.tab(activity, R.id.navigation_screenshot);
        GridView grid = activity.findViewById(R.id.gridViewLibraryImage);
        assertEquals(3, grid.getAdapter().getCount());
        assertFalse(shown(activity.findViewById(R.id.tvEmptyLibraryImage)));
        // Calls the grid's long-click listener directly on tile 0, the newest, to start selection;
        // the item click then adds tile 1.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        AppStart.action(activity, R.id.menu_delete);
        AppStart.confirm();
        assertFalse(newest.exists());
        assertFalse(middle.exists());
        assertTrue(oldest.exists());
        // Looked up again after the delete so the count comes from the grid now on screen.
        grid = activity.findViewById(R.id.gridViewLibraryImage);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void tilesKeepTheirScreenshotsWhileARescanRuns() throws Exception {
        File shown = png("Screenshot_1.png", 1000);
        activity = AppStart.start();
        AppStart.tab(activity, R.id.navigation_screenshot);
        png("Screenshot_2.png", 2000);
        // A new screenshot asks the tab to rescan; the tile shown is tapped before the grid is redrawn.
        EventBus.getDefault().post(new EventReloadFile(true, EventReloadFile.TYPE_IMAGE));
        // Finishes the rescan off the main thread but keeps its result queued, so tile 0 is still
        // Screenshot_1 when tapped.
        AppStart.scanned();
        GridView grid = activity.findViewById(R.id.gridViewLibraryImage);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The viewer intent's data is the tile's file path parsed as a Uri.
        assertEquals(Uri.parse(shown.getPath()), shadowOf(activity).getNextStartedActivity().getData());
        AppStart.settle();
        // After settle the queued rescan reaches the adapter, which now lists both files.
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void captureServiceSharesAndDeletesByUri() throws Exception {
        // The provider serves external storage, where the app keeps its folders when it is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the first test's storage root for the whole run: forget it.
        Field providerRoots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map; clearing it makes the next getUriForFile rebuild the
        // mapping from the current storage state.
        providerRoots.setAccessible(true);
        ((Map<?, ?>) providerRoots.get(null)).clear();
        File shot = png("Screenshot_1.png", 1000);
        // Authority is the package name plus .srprovider, which has to match the app's declared
        // provider.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".srprovider", shot);
        Robolectric.buildService(ServiceHandlingCapture.class, new Intent(ServiceHandlingCapture.ACTION_SHARE, uri))
                .create().startCommand(0, 1);
        Intent chooser = shadowOf((android.app.Application) app).getNextStartedActivity();
        // Started from a service rather than an activity, the chooser needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The same content Uri is passed on, not converted to a file Uri.
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        Robolectric.buildService(ServiceHandlingCapture.class, new Intent(ServiceHandlingCapture.ACTION_DELETE, uri))
                .create().startCommand(0, 2);
        // Runs messages the service posted to the main looper, so the file is checked after the
        // delete.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shot.exists());
    }

    private File png(String name, long time) throws IOException {
        // The folder path ends in a separator, so the name is appended directly.
        File file = new File(SharedPreferenceUtils.getFolder(app, SharedPreferenceUtils.TYPE_FOLDER_CAPTURE) + name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real image, unlike the zero-filled video files.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The grid orders tiles by this time, newest first.
        file.setLastModified(time);
        return file;
    }
}
