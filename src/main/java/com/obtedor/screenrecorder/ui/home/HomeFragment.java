/*
 * Shows as a list the videos found in two folders, the recorder folder and the edit-video folder,
 * both read from SharedPreferenceUtils. From the list the user can play, share, delete or merge
 * videos and start ChatHeadService as a floating overlay. A scan runs GetAllVideoTask and then
 * GetThumbNailTask on AsyncTask's serial executor: the first builds and sorts a fresh list off the
 * main thread and copies it into lstPathAllVideo, and the second sets thumbnails on those same
 * ItemVideo objects. Taps keep countChoose and lstVideoChoose and post EventVideoSelect, which
 * this fragment receives to open or close an ActionMode whose menu acts on the chosen paths.
 * Deletes, reloads and selection resets return as EventBus events that edit lstPathAllVideo in
 * place on the main thread, and the static isLoading flag makes a running scan return early.
 */
package com.obtedor.screenrecorder.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.activities.ActivityPlayVideo;
import com.obtedor.screenrecorder.activities.MainActivity;
import com.obtedor.screenrecorder.adapter.ItemVideoLibraryAdapter;
import com.obtedor.screenrecorder.floatingview.ChatHeadService;
import com.obtedor.screenrecorder.floatingview.FloatingViewManager;
import com.obtedor.screenrecorder.model.DeleteMediaSuccess;
import com.obtedor.screenrecorder.model.IReloadFileDelete;
import com.obtedor.screenrecorder.model.ItemVideo;
import com.obtedor.screenrecorder.model.MergeVideo;
import com.obtedor.screenrecorder.model.OnUpdateList;
import com.obtedor.screenrecorder.model.event.EventItemSelect;
import com.obtedor.screenrecorder.model.event.EventReloadFile;
import com.obtedor.screenrecorder.model.event.EventUpdCountVideoInHome;
import com.obtedor.screenrecorder.model.event.EventUpdateEditFile;
import com.obtedor.screenrecorder.model.event.EventUpdateListVideo;
import com.obtedor.screenrecorder.model.event.EventVideoSelect;
import com.obtedor.screenrecorder.utils.AppUtils;
import com.obtedor.screenrecorder.utils.DialogUtils;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;
import com.obtedor.screenrecorder.utils.base.BaseAction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends Fragment implements ItemVideoLibraryAdapter.OnClickButtonItem, OnUpdateList, View.OnClickListener {
    /**
     * Passed as the list type to every ItemVideoLibraryAdapter this fragment builds.
     */
    public static final int INDEX_FRM_ALL_VIDEO = 0;

    private View rootView;
    private RecyclerView rcvLstVideo;
    private TextView tvEmpty;
    /**
     * Number of chosen rows as kept by the tap handlers: it goes up for a row that reads as chosen
     * and down for one that does not, and a new scan resets it to 0.
     */
    private int countChoose = 0;
    /**
     * Non-null while the selection bar is shown; showLayoutControl creates it and
     * onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;
    private ItemVideoLibraryAdapter itemVideoLibraryAdapter;
    /**
     * Static, so every instance and both scan tasks share it. doInBackground of the list task sets
     * it true, and each scan loop returns as soon as it reads false, which checkUpdateCount and
     * both checkReloadFile handlers use to end a running scan.
     */
    public static boolean isLoading;
    /**
     * Handed to the adapter in init and never reassigned, so every adapter built here gets this
     * same object; scan results, deletes and unchecks change it through clear, addAll and remove,
     * each followed by a notify.
     */
    public ArrayList<ItemVideo> lstPathAllVideo;
    /**
     * Paths of the chosen rows. showLayoutControl replaces the reference with the list carried by
     * its event, which for this fragment's own posts is this same list.
     */
    private ArrayList<String> lstVideoChoose = new ArrayList<>();
    // The list the last started scan fills, which the thumbnail task started with it reads.
    private ArrayList<ItemVideo> lstScanVideo = new ArrayList<>();
    /**
     * The host activity cast to MainActivity; under any other host the cast throws
     * ClassCastException.
     */
    private MainActivity context;
    /**
     * Selection size from the last shown EventVideoSelect; the merge action needs at least 2. The
     * list task also sets it to 0 on its worker thread.
     */
    private int count = 0;
    /**
     * Location from the last shown EventVideoSelect, posted back with EventUpdateListVideo; this
     * fragment posts 200 and acts only on 200.
     */
    private int location = 0;
    /**
     * Matched in onActivityResult when the overlay permission screen returns.
     */
    private static final int CHATHEAD_OVERLAY_PERMISSION_REQUEST_CODE = 100;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.d("##", "onCreateView Home");
        context = (MainActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_videos, container, false);
        FloatingActionButton fabBtn = rootView.findViewById(R.id.fab_start);
        fabBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true lets showFloatingView open the overlay permission screen when the
                // permission is missing.
                showFloatingView(context, true);
            }
        });
        // init() runs before register(), so a stored sticky EventUpdateEditFile is delivered
        // during register() after the first scan is already queued; that handler clears isLoading
        // and queues a second scan.
        init();
        // Paired with unregister in onDestroyView; EventBus throws if the same object registers
        // twice, so each view creation must be matched by a destroy.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds the empty list and adapter, then starts a scan only when
     * MainActivity.checkReadStoragePermission(context) returns true; without it the empty text
     * stays shown.
     */
    protected void init() {
        rcvLstVideo = rootView.findViewById(R.id.rcvAllVideo);
        tvEmpty = rootView.findViewById(R.id.tvEmptyAllVideo);
        tvEmpty.setVisibility(View.GONE);
        lstPathAllVideo = new ArrayList<>();
        if (lstPathAllVideo.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            rcvLstVideo.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            rcvLstVideo.setVisibility(View.VISIBLE);
        }
        // The adapter gets lstPathAllVideo itself and this fragment as its button listener; the
        // null-adapter branches elsewhere repeat these same five steps.
        itemVideoLibraryAdapter = new ItemVideoLibraryAdapter(context, lstPathAllVideo, INDEX_FRM_ALL_VIDEO);
        rcvLstVideo.setLayoutManager(new LinearLayoutManager(context));
        rcvLstVideo.setAdapter(itemVideoLibraryAdapter);
        itemVideoLibraryAdapter.setOnClickButtonItem(this);
        rcvLstVideo.scrollToPosition(0);
        Log.d("##", "checkShowTvEmpty init");
        checkShowTvEmpty();
        // As the flag is static, clearing it here also makes a scan from an earlier view of this
        // fragment return at its next check.
        isLoading = false;
        if (!isLoading && MainActivity.checkReadStoragePermission(context)) {
            getVideoData();
        }
    }

    //group all video
    private void getVideoData() {
        // execute() runs this task's onPreExecute right here on the main thread, which points
        // lstScanVideo at the new task's list before the thumbnail task below is built and its
        // field copies that reference.
        new GetAllVideoTask().execute();
        // AsyncTask.execute() runs tasks one after another on a shared serial executor, so the
        // thumbnail task starts only after the list task has finished filling its list. Running
        // them in parallel would have the thumbnail pass see an empty or half-built list.
        new GetThumbNailTask().execute();
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    /**
     * On API 22 and lower the overlay starts with no runtime check. From API 23 it starts only
     * when Settings.canDrawOverlays is true; otherwise the overlay settings page for this package
     * opens if isShowPermissionRequest allows it.
     */
    private void showFloatingView(Activity activity, boolean isShowPermissionRequest) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            startFloatingViewService(activity);
            return;
        }

        if (Settings.canDrawOverlays(activity)) {
            startFloatingViewService(activity);
            return;
        }

        // onActivityResult calls back with false, so a refused permission ends there instead of
        // reopening the settings page.
        if (isShowPermissionRequest) {
            startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName())),
                    CHATHEAD_OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * On API 28 and above, a window whose display cutout mode is never makes this throw
     * RuntimeException before any service starts. Otherwise ChatHeadService gets the
     * action_show_menu action and the safe area from FloatingViewManager.findCutoutSafeArea.
     */
    private static void startFloatingViewService(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int cutoutMode = activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
            boolean neverMode = cutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            if (neverMode) {
                throw new RuntimeException("'windowLayoutInDisplayCutoutMode' do not be set to 'never'");
            }
        }

        Intent intent = new Intent(activity, ChatHeadService.class);
        intent.setAction("action_show_menu");
        intent.putExtra("cutout_safe_area", FloatingViewManager.findCutoutSafeArea(activity));
        // ContextCompat uses startForegroundService on API 26 and above and startService below it.
        ContextCompat.startForegroundService(activity, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored because showFloatingView checks the permission again itself;
        // other request codes get nothing beyond super.
        switch (requestCode) {
            case CHATHEAD_OVERLAY_PERMISSION_REQUEST_CODE:
                showFloatingView(this.context, false);
                return;
        }
    }

    /**
     * Handles row buttons. Delete asks for confirmation and then passes the one-path list to
     * BaseAction.deleteBA, and share passes the same list to BaseAction.shareBA.
     * TYPE_BUTTON_DELETE and TYPE_BUTTON_SHARE are inherited through the implemented interfaces.
     */
    @Override
    public void clickButton(final int action, final int index, String path, int typeList) {
        Log.d("##", "clickButton: " + action);
        final ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        switch (action) {
            case TYPE_BUTTON_DELETE:
                DeleteMediaSuccess deleteMediaSuccess = new DeleteMediaSuccess() {
                    @Override
                    public void deleteSuccess(boolean isSuccess, int count, ArrayList<String> lstPathVideo) {
                        // index was captured when the button was tapped; if the list has since
                        // shrunk to that size or below, the callback returns before any toast.
                        if (index >= lstPathAllVideo.size()) {
                            return;
                        }
                        if (isSuccess) {
                            // Deleting a chosen row lowers countChoose and posts the selection
                            // again, so the bar's title drops by one or the bar closes at 0. With
                            // 3 chosen and one deleted, EventVideoSelect goes out with 2.
                            if (lstPathAllVideo.get(index).isChoose()) {
                                countChoose = countChoose - 1;
                                if (countChoose > 0) {
                                    EventBus.getDefault().post(new EventVideoSelect(200, true, countChoose, lstVideoChoose));
                                    itemVideoLibraryAdapter.isChoose = true;
                                } else {
                                    EventBus.getDefault().post(new EventVideoSelect(200, false, 0, null));
                                    itemVideoLibraryAdapter.isChoose = false;
                                }
                            }
                            if (itemVideoLibraryAdapter != null) {
                                itemVideoLibraryAdapter.notifyDataSetChanged();
                            } else {
                                itemVideoLibraryAdapter = new ItemVideoLibraryAdapter(context, lstPathAllVideo, INDEX_FRM_ALL_VIDEO);
                                rcvLstVideo.setLayoutManager(new LinearLayoutManager(context));
                                rcvLstVideo.setAdapter(itemVideoLibraryAdapter);
                                itemVideoLibraryAdapter.setOnClickButtonItem(HomeFragment.this);
                                rcvLstVideo.scrollToPosition(0);
                            }
                            // The row is not removed here; checkUpdateCount takes this event,
                            // removes the first row whose path matches and updates the empty text.
                            EventBus.getDefault().post(new EventUpdCountVideoInHome(EventUpdCountVideoInHome.TYPE_ALL_VIDEO, lstPathAllVideo.get(index).getPathVideo()));
                        }
                        // The toast tells a failed delete from a successful one.
                        Toast.makeText(context, context.getString(isSuccess ? R.string.delete_success_multi : R.string.delete_failed, count), Toast.LENGTH_SHORT).show();
                    }
                };
                DialogUtils.OnResultClickDialog dialog = new DialogUtils.OnResultClickDialog() {
                    @Override
                    public void onResultOk() {
                        // deleteBA runs only on Yes; No does nothing.
                        BaseAction.deleteBA(context, deleteMediaSuccess, paths);
                    }

                    @Override
                    public void onResultCancel() {

                    }
                };
                //Show Dialog before remove
                DialogUtils.showAlertDialogConfirm(context, getString(R.string.delete_one_dialog_title),
                        getString(R.string.yes), getString(R.string.no), dialog, false);
                break;
            case TYPE_BUTTON_SHARE:
                // Builds a VM policy with no checks and installs it in place of the process-wide
                // one; it stays in force for the rest of the process.
                StrictMode.VmPolicy.Builder builderShare = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builderShare.build());
                BaseAction.shareBA(context, 101, paths, false);
                break;

        }
    }

    /**
     * Handles taps on a row, decided by lstPathAllVideo.get(position).isChoose() as read here. A
     * chosen row raises countChoose, an unchosen one lowers it while a selection runs, and with
     * nothing chosen the tap opens ActivityPlayVideo. With countChoose 0 and an unchosen row, the
     * player starts and a close event follows.
     */
    @Override
    public void clickItem(final int position, String pathVideo, int typeList) {
        Log.d("##", "clickItem: " + position);
        if (lstPathAllVideo.get(position).isChoose()) {
            countChoose++;
        } else if (countChoose > 0) {
            countChoose--;
        } else {
            // Carried by EventItemSelect. reload(position) removes that row only if position is
            // still inside the list, then notifies or rebuilds the adapter.
            IReloadFileDelete reloadFileDelete = new IReloadFileDelete() {
                @Override
                public void reload(int position) {
                    if (lstPathAllVideo != null && position < lstPathAllVideo.size()) {
                        lstPathAllVideo.remove(position);
                        Log.d("##", "lstVideo.remove 2");
                        if (itemVideoLibraryAdapter != null) {
                            itemVideoLibraryAdapter.notifyDataSetChanged();
                        } else {
                            itemVideoLibraryAdapter = new ItemVideoLibraryAdapter(context,lstPathAllVideo,INDEX_FRM_ALL_VIDEO);
                            rcvLstVideo.setLayoutManager(new LinearLayoutManager(context));
                            rcvLstVideo.setAdapter(itemVideoLibraryAdapter);
                            itemVideoLibraryAdapter.setOnClickButtonItem(HomeFragment.this);
                            rcvLstVideo.scrollToPosition(0);
                        }
                    }
                }
            };
            // Posted sticky, so EventBus keeps it for subscribers that register after this call.
            EventBus.getDefault().postSticky(new EventItemSelect(reloadFileDelete, position));
            Intent intent = new Intent(context, ActivityPlayVideo.class);
            // The video path travels as the intent's action string.
            intent.setAction(pathVideo);
            startActivity(intent);
        }
        // lstVideoChoose is rebuilt in list order from every row whose flag is set; the event then
        // opens or retitles the bar, or with 0 closes it.
        if (countChoose > 0) {
            lstVideoChoose.clear();
            for (ItemVideo itemVideo : lstPathAllVideo) {
                if (itemVideo.isChoose()) {
                    lstVideoChoose.add(itemVideo.getPathVideo());
                }
            }
            EventBus.getDefault().post(new EventVideoSelect(200, true, countChoose, lstVideoChoose));
            itemVideoLibraryAdapter.isChoose = true;
        } else {
            EventBus.getDefault().post(new EventVideoSelect(200, false, 0, null));
            itemVideoLibraryAdapter.isChoose = false;
        }
    }

    /**
     * Same counting as clickItem, but a long press never opens the player, so with nothing chosen
     * and an unchosen row the count stays 0 and a close event is posted.
     */
    @Override
    public void longClick(final int position, String pathVideo, int typeList) {
        if (lstPathAllVideo.get(position).isChoose()) {
            countChoose++;
        } else if (countChoose > 0) {
            countChoose--;
        }
        Log.d("##", "longClick: count = " + countChoose);
        if (countChoose > 0) {
            lstVideoChoose.clear();
            for (ItemVideo itemVideo : lstPathAllVideo) {
                if (itemVideo.isChoose()) {
                    lstVideoChoose.add(itemVideo.getPathVideo());
                    Log.d("888#", "longClick: " + itemVideo.getPathVideo());
                }
            }
            EventBus.getDefault().post(new EventVideoSelect(200, true, countChoose, lstVideoChoose));
            itemVideoLibraryAdapter.isChoose = true;
        } else {
            EventBus.getDefault().post(new EventVideoSelect(200, false, 0, null));
            itemVideoLibraryAdapter.isChoose = false;
        }
    }

    @Override
    public void clickView(int position, String pathVideo, int typeList) {
    }

    @Override
    public void update() {
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("##", "onResume Home");
    }

    /**
     * Shows the empty text and hides the list when lstPathAllVideo is null or empty, and does the
     * reverse otherwise.
     */
    private void checkShowTvEmpty() {
        if (lstPathAllVideo != null) {
            Log.d("##", "checkShowTvEmpty " + lstPathAllVideo.size());
        }
        if (lstPathAllVideo == null || lstPathAllVideo.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            rcvLstVideo.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            rcvLstVideo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scans both folders on a worker thread into its own list, sends unusable files to delete and
     * sorts the result. Only onPostExecute, on the main thread, puts that result into
     * lstPathAllVideo.
     */
    class GetAllVideoTask extends AsyncTask<Void, Void, Void> {
        // Filled by doInBackground and handed to the adapter's list on the main thread in
        // onPostExecute, so the adapter never sees it change from another thread.
        private final ArrayList<ItemVideo> lstScan = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread inside execute(), before getVideoData builds
            // GetThumbNailTask, so that task's field takes this list.
            lstScanVideo = lstScan;
            // The scan replaces every item, so a selection on the old ones ends here.
            if (mActionMode != null) {
                mActionMode.finish();
            }
            countChoose = 0;
            lstVideoChoose.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set here on the worker, so a false written before this task ran, to stop older
            // scans, does not stop this one.
            isLoading = true;
            count = 0;
            // The paths below join the folder string and file name with no separator added, so the
            // stored folder strings must end with one.
            String firstFolder = SharedPreferenceUtils.getFolder(context, SharedPreferenceUtils.TYPE_FOLDER_RECORDER);
            String secondFolder = SharedPreferenceUtils.getFolder(context, SharedPreferenceUtils.TYPE_FOLDER_EDIT_VIDEO);
            File folder = new File(firstFolder);
            File[] listFile = folder.listFiles();
            folder = new File(secondFolder);
            File[] listFileSecond = folder.listFiles();
            // Only when both folders are missing or unreadable does the scan stop here.
            if (listFile == null && listFileSecond == null) {
                return null;
            }
            String path;
            ArrayList<String> lstDelete = new ArrayList<>();
            // A missing folder counts as 0 files while the other one is still scanned.
            int nFile = listFile != null ? listFile.length : 0;
            int nFileSecond = listFileSecond != null ? listFileSecond.length : 0;
            int step = 1;
            Log.d("##", "getListVideo file " + nFile + " " + nFileSecond);
            if (listFile != null) {
                // Progress is published after every step-th added video. The step is 1 up to 25
                // files, 2 above 25, 3 above 50, 4 above 100 and 5 above 200; 60 files give step
                // 3, so publishing follows the 3rd, 6th and 9th. onProgressUpdate here only calls
                // super.
                if (nFile > 200) step = 5;
                else if (nFile > 100) step = 4;
                else if (nFile > 50) step = 3;
                else if (nFile > 25) step = 2;
                int nFileCountDone = 0;
                for (File file : listFile) {
                    if (!isLoading) {
                        return null;
                    }
                    path = firstFolder + file.getName();
                    long mTime = file.lastModified();
                    // Files of 100000 bytes or less go to lstDelete whatever their type. Larger
                    // ones are opened with MediaMetadataRetriever: a missing duration or a
                    // RuntimeException also sends them to lstDelete. With a duration, a file is
                    // kept only if its path contains .mp4; other files with a duration are neither
                    // kept nor deleted.
                    if (file.length() > 100000) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(path);
                            String time = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            if (!isLoading) {
                                return null;
                            }
                            if (time != null) {
                                if (path.contains(".mp4")) {
                                    nFileCountDone++;
                                    lstScan.add(new ItemVideo(path, 190, mTime));
                                    if (nFileCountDone % step == 0) {
                                        publishProgress();
                                    }
                                }
                            } else {
                                lstDelete.add(path);
                            }
                        } catch (RuntimeException ignored) {
                            lstDelete.add(path);
                        } finally {
                            // release() is declared to throw IOException, hence the inner try; it
                            // runs for every opened file, failures included.
                            try {
                                mmr.release();
                            } catch (IOException ignored) {
                            }
                        }
                    } else {
                        lstDelete.add(path);
                    }
                }
                publishProgress();
            }

            // The second folder gets its own step, worked out the same way from its own file
            // count.
            step = 1;
            if (listFileSecond != null) {
                if (nFileSecond > 200) step = 5;
                else if (nFileSecond > 100) step = 4;
                else if (nFileSecond > 50) step = 3;
                else if (nFileSecond > 25) step = 2;
                int nFileCountDone = 0;
                for (File file : listFileSecond) {
                    if (!isLoading) {
                        return null;
                    }
                    path = secondFolder + file.getName();
                    long mTime = file.lastModified();
                    // Unlike the first folder, no metadata is read here. Any file over 100000
                    // bytes whose path contains .mp4 is added, files of 100000 bytes or less are
                    // deleted, and the rest are skipped.
                    if (file.length() > 100000) {
                        if (path.contains(".mp4")) {
                            nFileCountDone++;
                            lstScan.add(new ItemVideo(path, 190, mTime));
                            if (nFileCountDone % step == 0) {
                                publishProgress();
                            }
                        }
                    } else {
                        lstDelete.add(path);
                    }
                }
                publishProgress();
            }

            // All unusable files from both folders go to BaseAction.deleteBA in one call with no
            // callback, after the same empty VM policy used before sharing.
            if (!lstDelete.isEmpty()) {
                StrictMode.VmPolicy.Builder builderDelete = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builderDelete.build());
                BaseAction.deleteBA(context, null, lstDelete);
            }
            // Sorted on the worker before onPostExecute copies it, so the list appears already in
            // order.
            sortList(lstScan);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // clear and addAll keep the object the adapter was given. addAll copies references, so
            // the thumbnail task's setBitmap later changes these same rows.
            lstPathAllVideo.clear();
            lstPathAllVideo.addAll(lstScan);
            Log.d("##", "getListVideo Done " + lstPathAllVideo.size());
            // The adapter is normally set in init; the else branch rebuilds it the same way init
            // does.
            if (itemVideoLibraryAdapter != null) {
                itemVideoLibraryAdapter.notifyDataSetChanged();
            } else {
                itemVideoLibraryAdapter = new ItemVideoLibraryAdapter(context, lstPathAllVideo, INDEX_FRM_ALL_VIDEO);
                rcvLstVideo.setLayoutManager(new LinearLayoutManager(context));
                rcvLstVideo.setAdapter(itemVideoLibraryAdapter);
                itemVideoLibraryAdapter.setOnClickButtonItem(HomeFragment.this);
                rcvLstVideo.scrollToPosition(0);
            }
            // Runs after the data change so the empty text matches the new count.
            checkShowTvEmpty();
        }
    }

    /**
     * Get thumbnail for each video when having get path list ready
     */
    class GetThumbNailTask extends AsyncTask<Void, Void, Void> {
        // The scan started just before this task fills this list and never changes it after, and
        // the main thread's deletes change only the adapter's list, so iterating it here is safe.
        private final ArrayList<ItemVideo> lstScan = lstScanVideo;

        /**
         * Makes a thumbnail for each item that has no bitmap yet and stops when isLoading turns
         * false. It runs after GetAllVideoTask on the serial executor, so lstScan is complete, and
         * its items are the same objects as in lstPathAllVideo.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("##", "GetThumbNailTask doInBackground");
            boolean isDelayedUpdateAdapter = false;
            boolean isDelayedRunnable = false;
            boolean isDelayedReStartApp = false;
            Bitmap bitmap;
            int nFileDone = 0;
            int step = 1;
            // The step comes from the whole list size with the scan's thresholds, but the count it
            // divides includes only items that needed a thumbnail.
            int nFile = lstScan.size();
            if (nFile > 200) step = 5;
            else if (nFile > 100) step = 4;
            else if (nFile > 50) step = 3;
            else if (nFile > 25) step = 2;
            for (ItemVideo itemVideo : lstScan) {
                if (!isLoading) {
                    return null;
                }
                if (itemVideo.getBitmap() == null) {
                    nFileDone++;
                    // MINI_KIND asks for the smaller thumbnail size. createVideoThumbnail returns
                    // null when it cannot make one, and that null is stored too.
                    bitmap = ThumbnailUtils.createVideoThumbnail(itemVideo.getPathVideo(), MediaStore.Images.Thumbnails.MINI_KIND);
                    if (!isLoading) {
                        return null;
                    }
                    try {
                        itemVideo.setBitmap(bitmap);
                    } catch (IndexOutOfBoundsException ignored) {

                    }
                    if (nFileDone % step == 0) {
                        publishProgress();
                    }
                }
            }
            isDelayedUpdateAdapter = true;
            if (isDelayedRunnable && isDelayedReStartApp) {
                isLoading = false;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // One notify at the end redraws every row, so the thumbnails set on the worker appear.
            if (itemVideoLibraryAdapter != null) {
                itemVideoLibraryAdapter.notifyDataSetChanged();
            } else {
                itemVideoLibraryAdapter = new ItemVideoLibraryAdapter(context,lstPathAllVideo, INDEX_FRM_ALL_VIDEO);
                rcvLstVideo.setLayoutManager(new LinearLayoutManager(context));
                rcvLstVideo.setAdapter(itemVideoLibraryAdapter);
                itemVideoLibraryAdapter.setOnClickButtonItem(HomeFragment.this);
                rcvLstVideo.scrollToPosition(0);
            }
        }
    }

    /**
     * Sorts newest first by comparing the text of getDate(), obj2 against obj1. The texts compare
     * character by character: numbers of equal length sort by value, but '950' comes before '1000'
     * because '9' is greater than '1'.
     */
    public void sortList(List<ItemVideo> lstVideo) {
        Collections.sort(lstVideo, new Comparator<ItemVideo>() {
            public int compare(ItemVideo obj1, ItemVideo obj2) {
                return String.valueOf(obj2.getDate()).compareTo(String.valueOf(obj1.getDate()));
            }
        });
    }

    /**
     * On a show event it opens the selection bar, titles it with the count and takes the event's
     * location, count and path list. A hide event finishes the bar, which runs
     * onDestroyActionMode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showLayoutControl(EventVideoSelect event) {
        Log.d("##", "showLayoutControl");
        if (event != null) {
            if (event.isShow()) {
                // startSupportActionMode is called only while no bar exists, so further show
                // events just retitle the bar.
                if (mActionMode == null)
                    mActionMode = context.startSupportActionMode(mActionModeCallback);
                Log.d("##", "deleteSuccess: " + event.getLstVideo().size() + "_" + event.getCount());
                location = event.getLocation();
                count = event.getCount();
                Log.d("##", "showLayoutControl " + count);
                mActionMode.setTitle(context.getString(R.string.number_video_selected, count));
                lstVideoChoose = event.getLstVideo();
            } else {
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                if (mActionMode != null) {
                    mActionMode.finish();
                    mActionMode = null;
                }
            }
        }
    }

    /**
     * Applies a path list to lstPathAllVideo. Among its senders are onDestroyActionMode and the
     * action-mode delete callback in this fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkUpdateLstVideo(EventUpdateListVideo event) {
        if (event != null) {
            // Only events for this list, location 200, change it. TYPE_UPDATE_DELETE removes the
            // matching rows and TYPE_UPDATE_VALUE unchecks them and lowers countChoose. Only the
            // first matching path is handled for each row.
            if (event.getLocation() == 200) {
                // An index loop rather than for-each, so rows can be removed while walking.
                for (int i = 0; i < lstPathAllVideo.size(); i++) {
                    if (event.getLstPathVideo() != null) {
                        for (String path : event.getLstPathVideo()) {
                            if (!lstPathAllVideo.get(i).getPathVideo().equals(path)) {
                                continue;
                            }
                            switch (event.getTypeUpdate()) {
                                case EventUpdateListVideo.TYPE_UPDATE_DELETE:
                                    lstPathAllVideo.remove(i);
                                    // The next row has moved into slot i, so it is checked next.
                                    i--;
                                    Log.d("##", "lstVideo.remove 1");
                                    break;
                                case EventUpdateListVideo.TYPE_UPDATE_VALUE:
                                    lstPathAllVideo.get(i).setChoose(false);
                                    countChoose--;
                                    break;

                            }
                            // only the first matching path is handled for this item
                            break;
                        }
                    }
                }
                if (itemVideoLibraryAdapter != null) {
                    itemVideoLibraryAdapter.notifyDataSetChanged();
                } else {
                    itemVideoLibraryAdapter = new ItemVideoLibraryAdapter(context, lstPathAllVideo, INDEX_FRM_ALL_VIDEO);
                    rcvLstVideo.setLayoutManager(new LinearLayoutManager(context));
                    rcvLstVideo.setAdapter(itemVideoLibraryAdapter);
                    itemVideoLibraryAdapter.setOnClickButtonItem(HomeFragment.this);
                    rcvLstVideo.scrollToPosition(0);
                }
            }
            //Check show tv empty because having change of list video
            Log.d("##", "checkShowTvEmpty checkUpdateLstVideo");
            // Runs for every event, including those for other locations, which leave the list
            // unchanged.
            checkShowTvEmpty();

        }
    }

    /**
     * For TYPE_ALL_VIDEO, removes the first row whose path equals the event's and then updates the
     * empty text; other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkUpdateCount(EventUpdCountVideoInHome event) {
        Log.d("##", "checkUpdateCount " + event.getVideoPath());
        if (event != null) {
            // Clears the static flag, so any scan still running returns at its next check.
            isLoading = false;
            switch (event.getTypeListVideo()) {
                case EventUpdCountVideoInHome.TYPE_ALL_VIDEO:
                    for (int i = 0; i < lstPathAllVideo.size(); i++) {
                        if (lstPathAllVideo.get(i).getPathVideo().equals(event.getVideoPath())) {
                            lstPathAllVideo.remove(i);
                            Log.d("##", "lstPathAllVideo.remove 2");
                            if (itemVideoLibraryAdapter != null) {
                                itemVideoLibraryAdapter.notifyDataSetChanged();
                            }
                            checkShowTvEmpty();
                            break;
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Sticky, so a stored EventUpdateEditFile reaches this method when register() runs in
     * onCreateView as well as when it is posted later. With isUpdate() true and the list present,
     * a new scan is queued and the event removed; any other event is removed straight away.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void checkReloadFile(EventUpdateEditFile event) {
        Log.d("##", "checkReloadFile " + (event != null));
        if (event != null && event.isUpdate()) {
            if (lstPathAllVideo != null) {
                // Stops any running scan; the new list task sets the flag true again when it
                // starts.
                isLoading = false;
                getVideoData();
                EventBus.getDefault().removeStickyEvent(event);
            }
        } else {
            EventBus.getDefault().removeStickyEvent(event);
        }

    }

    /**
     * Non-sticky subscription; only a reload of TYPE_VIDEO queues a new scan. removeStickyEvent
     * still runs, so if this same event object was posted sticky it is dropped as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkReloadFile(EventReloadFile event) {
        Log.d("##", "checkReloadFile TranferReloadFile");
        if (event != null) {
            if (event.isReload() && event.getTypeMedia() == EventReloadFile.TYPE_VIDEO) {
                isLoading = false;
                getVideoData();
            }
            EventBus.getDefault().removeStickyEvent(event);
        }

    }

    /**
     * The bar is finished while this fragment is still registered, and the unregister pairs with
     * the register in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mActionMode != null)
            mActionMode.finish();
        EventBus.getDefault().unregister(this);
        Log.d("##", "onDestroyView Home");
    }

    /**
     * Drives the selection bar. Share, merge and delete act on lstVideoChoose, and closing the bar
     * resets the selection state.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_menu, menu);
            // The status bar turns red while the bar is open; onDestroyActionMode sets it back.
            context.getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_Red));
            return true;
        }

        // Called to report a user click on an action button.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_share:
                    // Same empty VM policy as for the row share; then all chosen paths are shared
                    // and the bar is closed.
                    StrictMode.VmPolicy.Builder builderShare = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builderShare.build());
                    BaseAction.shareBA(context,101,lstVideoChoose,false);
                    mode.finish();
                    return true;
                case R.id.menu_merge:
                    // count holds the size from the last show event, and below 2 a notice is shown
                    // instead of merging. With one video chosen, the notice appears and the bar
                    // still closes.
                    if (count < 2) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.notification));
                        builder.setMessage(getString(R.string.merge_video_notice_least));
                        builder.setNegativeButton(getString(R.string.bt_ok), null);
                        builder.show();
                    } else {
                        Log.d("##", "MergeVideo " + lstVideoChoose.size());
                        // A copy, so clearing lstVideoChoose when the bar closes just below leaves
                        // the list passed to MergeVideo intact.
                        ArrayList<String> lstVideoMerge = new ArrayList<>();
                        lstVideoMerge.addAll(lstVideoChoose);
                        new MergeVideo(context, false, SharedPreferenceUtils.TYPE_FOLDER_MERGE_VIDEO).execute(lstVideoMerge);
                    }
                    mode.finish();
                    return true;
                case R.id.menu_delete:
                    // Copied because mode.finish() below clears lstVideoChoose before the user
                    // answers.
                    final ArrayList<String> lstDelete = new ArrayList<>(lstVideoChoose);
                    // Built before the dialog opens and handed to deleteBA only on Yes.
                    DeleteMediaSuccess deleteMediaSuccess = new DeleteMediaSuccess() {
                        @Override
                        public void deleteSuccess(boolean isSuccess, int count, ArrayList<String> lstPathVideo) {
                            // The deleted paths are first passed to listeners as
                            // TYPE_UPDATE_DELETE, then removed here again by path, each path
                            // removing at most one row.
                            Log.d("##", "deleteSuccess 1 " + location+"__"+lstPathVideo.size());
                            // location is read when this runs. By then the mode.finish() below has
                            // reset it to 0, unless a new selection set it again, and
                            // checkUpdateLstVideo here acts only on 200.
                            EventBus.getDefault().post(new EventUpdateListVideo(location, EventUpdateListVideo.TYPE_UPDATE_DELETE, lstPathVideo));
                            // Here count is the callback's parameter, the number of files
                            // deleted, not the field.
                            int countSuccess = count;
                            if (mActionMode != null) {
                                mActionMode.finish();
                            }
                            Toast.makeText(context, context.getString(R.string.delete_success_multi, countSuccess), Toast.LENGTH_SHORT).show();
                            Log.d("##", "deleteSuccess 2 ");
                            // Each path removes at most the first matching row; a path that
                            // matches no row leaves the list unchanged.
                            for (String path : lstPathVideo) {
                                for (int i = 0; i < lstPathAllVideo.size(); i++) {
                                    if (lstPathAllVideo.get(i).getPathVideo().equals(path)) {
                                        lstPathAllVideo.remove(i);
                                        Log.d("##", "lstPathAllVideo.remove 1");
                                        break;
                                    }
                                }
                            }
                            itemVideoLibraryAdapter.notifyDataSetChanged();
                            checkShowTvEmpty();
                        }
                    };
                    DialogUtils.OnResultClickDialog dialog = new DialogUtils.OnResultClickDialog() {
                        @Override
                        public void onResultOk() {
                            // Empty VM policy again; then the copied paths go to
                            // BaseAction.deleteBA with the callback above.
                            StrictMode.VmPolicy.Builder builderDelete = new StrictMode.VmPolicy.Builder();
                            StrictMode.setVmPolicy(builderDelete.build());
                            BaseAction.deleteBA(context, deleteMediaSuccess, lstDelete);
                        }

                        @Override
                        public void onResultCancel() {

                        }
                    };
                    // The count in the title uses lstVideoChoose.size() now, before mode.finish()
                    // clears the list.
                    DialogUtils.showAlertDialogConfirm(context, getString(R.string.delete_multi_dialog_title, lstVideoChoose.size()),
                            getString(R.string.yes), getString(R.string.no), dialog, false);

                    // Closing the bar here clears the selection at once; the rows stay until the
                    // delete callback removes them.
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        // Called when the action mode is about to be destroyed.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.d("##", "onDestroyActionMode");
            // White when AppUtils.isAndroid23() is true, transparent otherwise.
            if (AppUtils.isAndroid23()) {
                context.getWindow().setStatusBarColor(getResources().getColor(android.R.color.white));
            } else {
                context.getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
            }
            // Null lets the next show event create a fresh bar.
            mActionMode = null;
            // Taps open the player again instead of choosing rows.
            itemVideoLibraryAdapter.isChoose = false;
            // On the main thread EventBus delivers a MAIN-mode event synchronously, so
            // checkUpdateLstVideo unchecks the chosen items before the clear() on the next line
            // empties the same list. Posted while another event is delivered (the last choice
            // undone, a reload), it waits until that delivery ends and arrives empty; those callers
            // set the count themselves.
            EventBus.getDefault().post(new EventUpdateListVideo(location, EventUpdateListVideo.TYPE_UPDATE_VALUE, lstVideoChoose));
            lstVideoChoose.clear();
            // Location stays 0 until the next show event sets it.
            location = 0;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false, since the menu stays as onCreateActionMode inflated it.
            return false;
        }
    };
}
