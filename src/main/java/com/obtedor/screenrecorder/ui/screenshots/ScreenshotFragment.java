/*
 * Shows the images in the capture folder chosen in shared preferences as a two-column grid and
 * lets the user open one image or select several to share or delete. A background task lists the
 * folder, builds and sorts the items, and then puts them into the grid's list on the main thread.
 * A sticky reload event can start the same rescan. The field typeClick decides whether a tap opens
 * the viewer or toggles a selection, and a support action mode shows the selected count and its
 * menu while items are being selected. Ending that action mode, whatever the route, clears every
 * selection flag and returns the grid to view mode.
 */
package com.obtedor.screenrecorder.ui.screenshots;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.activities.MainActivity;
import com.obtedor.screenrecorder.activities.ViewImageActivity;
import com.obtedor.screenrecorder.adapter.ItemImageAdapter;
import com.obtedor.screenrecorder.model.DeleteMediaSuccess;
import com.obtedor.screenrecorder.model.IReloadFileDelete;
import com.obtedor.screenrecorder.model.ItemImageClick;
import com.obtedor.screenrecorder.model.event.EventItemSelect;
import com.obtedor.screenrecorder.model.event.EventReloadFile;
import com.obtedor.screenrecorder.utils.AppUtils;
import com.obtedor.screenrecorder.utils.DialogUtils;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;
import com.obtedor.screenrecorder.utils.base.BaseAction;
import com.obtedor.screenrecorder.view.ItemImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScreenshotFragment extends Fragment implements View.OnClickListener, ItemImageClick {

    /**
     * The hosting activity, cast in onCreateView. It is used for system services, for starting the
     * action mode, and as the context for adapters, dialogs and intents.
     */
    private MainActivity context;
    private View rootView;
    private GridView gridView;
    private TextView tvEmpty;
    private ArrayList<ItemImage> lstImage;
    private ItemImageAdapter itemImageAdapter;
    private double lastPosition = 0;
    /**
     * Tile widths for one to five columns, filled in init by integer division of the screen width.
     */
    private int[] lstSizeItem = new int[5];
    /**
     * Either TYPE_VIEW, where a tap opens the image, or TYPE_CHOOSE, where a tap toggles its
     * selection.
     */
    private int typeClick;

    private float lastYLocationTouch = -1;
    private int countGridView = 2;
    private int WIDTH_SCREEN = 0;
    /**
     * Counts long presses since the last reset. The value 1 lets onItemClick skip the tap that
     * arrives right after a long press, as traced in that listener.
     */
    private int breakClick = 0;
    private static final int TYPE_VIEW = 0;
    private static final int TYPE_CHOOSE = 1;
    /**
     * Holds a value only while the selection action mode is on screen. onDestroyActionMode sets it
     * back to null, so the next first selection starts a new mode.
     */
    private ActionMode mActionMode;
    private boolean isClickView = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast has no check, so the fragment must be hosted by MainActivity.
        context = (MainActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_screenshots, container, false);
        init();
        // Registering after init means that a sticky EventReloadFile delivered at once finds the
        // list and grid already built.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    private void init() {
        typeClick = TYPE_VIEW;

        Point size = new Point();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getSize(size);
        WIDTH_SCREEN = size.x;
        int index = 0;
        // For example, a display 1080 pixels wide gives 1080, 540, 360, 270 and 216.
        for (int i = 1; i <= 5; i++) {
            lstSizeItem[index] = WIDTH_SCREEN / i;
            index++;
        }

        gridView = rootView.findViewById(R.id.gridViewLibraryImage);
        tvEmpty = rootView.findViewById(R.id.tvEmptyLibraryImage);
        // The empty text stays hidden until the scan result is known.
        tvEmpty.setVisibility(View.GONE);

        lstImage = new ArrayList<>();
        itemImageAdapter = new ItemImageAdapter(context, lstImage, this);
        gridView.setAdapter(itemImageAdapter);
        // Two columns, which matches the item width of WIDTH_SCREEN / countGridView used by the
        // scan task.
        gridView.setNumColumns(countGridView);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ItemImage itemImage = lstImage.get(i);
                // In view mode a tap opens the tapped image. In choose mode it toggles that item's
                // selection and updates the action mode.
                if (typeClick == TYPE_VIEW) {
                    // Lets whoever receives the event remove this row by position. Positions at or
                    // beyond the current list size are ignored.
                    IReloadFileDelete iReloadFileDelete = new IReloadFileDelete() {
                        @Override
                        public void reload(int position) {
                            if (lstImage != null && position < lstImage.size()) {
                                lstImage.remove(position);
                                if (itemImageAdapter != null) {
                                    itemImageAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    };

                    // Posted sticky together with the tapped index, so the event stays available
                    // to a subscriber that registers after this call.
                    EventBus.getDefault().postSticky(new EventItemSelect(iReloadFileDelete, i));
                    Intent intentImage = new Intent(context, ViewImageActivity.class);
                    // CLEAR_TOP removes any activities above an existing ViewImageActivity in the
                    // task instead of stacking a second one.
                    intentImage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentImage.setData(Uri.parse(itemImage.getPathImage()));
                    startActivity(intentImage);
                    isClickView = true;
                } else {
                    if (itemImage.isStatusChoose()) {
                        Log.d("##", "onItemClick: " + breakClick);
                        // A long press sets breakClick to 1. Because that listener returns false,
                        // the same touch can also reach this listener. That first tap only raises
                        // breakClick to 2 and does not unselect the item the long press just
                        // chose. Later taps see 2 or more and toggle normally.
                        if (breakClick != 1) {
                            itemImage.setStatusChoose(false);
                            int count = countSelect();
                            // Removing the last selection closes the action mode and returns the
                            // grid to view mode.
                            if (count == 0) {
                                Log.d("##", "onItemClick: ");
                                if (mActionMode != null) mActionMode.finish();
                                typeClick = TYPE_VIEW;
                            } else {
                                if (mActionMode != null) {
                                    mActionMode.setTitle(getString(R.string.number_image_selected, count));
                                }
                            }
                        } else {
                            breakClick++;
                        }
                    } else {
                        itemImage.setStatusChoose(true);
                        int count = countSelect();
                        // The first selection starts the action mode if none is shown. Later
                        // selections only update the title.
                        if (count == 1) {
                            if (mActionMode == null) {
                                mActionMode = context.startSupportActionMode(mActionModeCallback);
                            }
                            mActionMode.setTitle(getString(R.string.number_image_selected, count));
                        } else {
                            if (mActionMode != null) {
                                mActionMode.setTitle(getString(R.string.number_image_selected, count));
                            }
                        }
                    }
                    // Redraws the grid so the changed selection flag shows.
                    if (itemImageAdapter != null) itemImageAdapter.notifyDataSetChanged();
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Raised on every long press, in either mode. It goes back to 0 only when the
                // action mode ends or a delete succeeds.
                breakClick++;
                Log.d("##", "onItemLongClick: ");
                // A long press in view mode switches to choose mode with this item selected. In
                // choose mode it opens the viewer, just as a tap does in view mode.
                if (typeClick == TYPE_VIEW) {
                    typeClick = TYPE_CHOOSE;
                    lstImage.get(i).setStatusChoose(true);
                    int count = countSelect();
                    if (mActionMode == null) {
                        mActionMode = context.startSupportActionMode(mActionModeCallback);
                    }
                    mActionMode.setTitle(getString(R.string.number_image_selected, count));
                    if (itemImageAdapter != null) itemImageAdapter.notifyDataSetChanged();
                } else {
                    IReloadFileDelete iReloadFileDelete = new IReloadFileDelete() {
                        @Override
                        public void reload(int position) {
                            if (lstImage != null && position < lstImage.size()) {
                                lstImage.remove(position);
                                if (itemImageAdapter != null) {
                                    itemImageAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    };
                    EventBus.getDefault().postSticky(new EventItemSelect(iReloadFileDelete, i));
                    Intent intentImage = new Intent(context, ViewImageActivity.class);
                    intentImage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentImage.setData(Uri.parse(lstImage.get(i).getPathImage()));
                    startActivity(intentImage);
                }
                // Returning false leaves the press unconsumed, which is why onItemClick relies on
                // breakClick.
                return false;
            }
        });
        if (lstImage != null) {
            lstImage.clear();
        }
        // The scan runs off the main thread, and the grid stays empty until onPostExecute fills
        // it.
        new GetListFileTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class GetListFileTask extends AsyncTask<Void, Void, Boolean> {
        // Built off the main thread and handed to the grid's list in onPostExecute, so the grid
        // never sees its list change from another thread.
        private final ArrayList<ItemImage> lstScan = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... voids) {

            // listFiles returns null when the path is not a readable directory, and that case is
            // handled like an empty folder.
            String pathFolder = SharedPreferenceUtils.getFolder(context, SharedPreferenceUtils.TYPE_FOLDER_CAPTURE);
            File[] lstFile = (new File(pathFolder)).listFiles();
            if (lstFile != null && lstFile.length != 0) {
                for (int i = 0; i < lstFile.length; i++) {
                    // The stored path is the folder string followed directly by the file name.
                    // Each item starts unselected and sized to one column, for example 1080 / 2 =
                    // 540.
                    String pathFile = pathFolder + lstFile[i].getName();
                    long dateCreate = lstFile[i].lastModified();
                    lstScan.add(new ItemImage(pathFile, false, WIDTH_SCREEN / countGridView, 0, dateCreate));

                    // Asks for a redraw on the main thread for each file, but lstImage itself
                    // changes only in onPostExecute.
                    if (itemImageAdapter != null) {
                        publishProgress();
                    }
                }
                // The list is sorted before the handoff, so the grid never shows an unsorted
                // order.
                sapXepList(lstScan);
                return true;
            } else {
                return false;
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (itemImageAdapter != null) {
                itemImageAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Boolean hasFiles) {
            super.onPostExecute(hasFiles);
            // Replaces the grid's contents as a whole. The items are new objects, so earlier
            // selections are gone, and every branch below finishes any open action mode.
            lstImage.clear();
            lstImage.addAll(lstScan);
            Log.d("##", "GetListFileTask " + lstImage.size() + " " + hasFiles);
            // hasFiles is true whenever the folder listed at least one entry, so lstImage is not
            // empty on that path.
            if (hasFiles) {
                if (itemImageAdapter != null) {
                    itemImageAdapter.notifyDataSetChanged();
                }
                if (lstImage.isEmpty()) {
                    tvEmpty.setVisibility(View.VISIBLE);
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                } else {
                    tvEmpty.setVisibility(View.GONE);
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                }
            } else {
                if (itemImageAdapter != null) {
                    itemImageAdapter.notifyDataSetChanged();
                }
                tvEmpty.setVisibility(View.VISIBLE);
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }

        }
    }

    @Override
    public void onItemImageClick(ItemImage itemImage) {

    }

    @Override
    public void onItemImageLongClick(ItemImage itemImage) {

    }

    /**
     * Sorts in place by comparing the timestamps as decimal strings, with rhs first, so the order
     * is descending by text. For timestamps with the same number of digits this puts the newest
     * first.
     */
    public void sapXepList(List<ItemImage> lst) {
        Collections.sort(lst, new Comparator<ItemImage>() {
            @Override
            public int compare(ItemImage lhs, ItemImage rhs) {
                return String.valueOf(rhs.getTimeCreate()).compareTo(String.valueOf(lhs.getTimeCreate()));
            }
        });

    }

    /**
     * Callback for the selection action mode. Its menu actions read the selection flags from
     * lstImage.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_menu_screenshot, menu);
            // The status bar turns red while the mode is shown, and onDestroyActionMode restores
            // it.
            context.getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_Red));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu does not change after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.menu_share:
                    // Collects the selected paths in grid order.
                    List<String> listPath = new ArrayList<>();
                    for (ItemImage itemImage : lstImage) {
                        if (itemImage.isStatusChoose()) {
                            listPath.add(itemImage.getPathImage());
                        }
                    }
                    // Replaces the VM policy with one built from an empty builder, which detects
                    // nothing, before the file paths are shared with request code 101.
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    BaseAction.shareBA(context, 101, listPath, false);
                    return true;

                case R.id.menu_delete:
                    // The paths are captured when the menu item is clicked. Confirming the dialog
                    // later deletes exactly these, even if the selection changes in the meantime.
                    final List<String> lstImageDelete = new ArrayList<>();
                    for (ItemImage itemImage : lstImage) {
                        if (itemImage.isStatusChoose()) {
                            lstImageDelete.add(itemImage.getPathImage());
                        }
                    }
                    DialogUtils.OnResultClickDialog onResultClickDialog = new DialogUtils.OnResultClickDialog() {
                        @Override
                        public void onResultOk() {
                            DeleteMediaSuccess iDeleteMediaSuccess = new DeleteMediaSuccess() {
                                @Override
                                public void deleteSuccess(boolean success, int length, ArrayList<String> lstPathDelete) {
                                    // Only a successful delete finishes the mode. The toast and
                                    // the list pruning run either way, using the paths the delete
                                    // reports back.
                                    if (success) {
                                        typeClick = TYPE_VIEW;
                                        breakClick = 0;
                                        mode.finish();
                                    }
                                    Toast.makeText(context, getString(R.string.delete_success_multi, length), Toast.LENGTH_SHORT).show();
                                    // reload GridView
                                    for (int j = 0; j < lstImage.size(); j++) {
                                        for (String path : lstPathDelete) {
                                            if (lstImage.get(j).getPathImage().equals(path)) {
                                                // On a match the row is removed and j is stepped
                                                // back, so the item that shifted into slot j is
                                                // checked as well. The break then moves on to that
                                                // row.
                                                lstImage.remove(j);
                                                j--;
                                                break;
                                            }
                                        }
                                    }
                                    // A new adapter is set over the pruned list, instead of
                                    // notifying the existing one.
                                    itemImageAdapter = new ItemImageAdapter(context, lstImage, ScreenshotFragment.this);
                                    gridView.setAdapter(itemImageAdapter);
                                    if (lstImage.isEmpty()) {
                                        tvEmpty.setVisibility(View.VISIBLE);
                                    } else {
                                        tvEmpty.setVisibility(View.GONE);
                                    }
                                }
                            };

                            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                            StrictMode.setVmPolicy(builder.build());
                            BaseAction.deleteBA(context, iDeleteMediaSuccess, lstImageDelete);
                        }

                        @Override
                        public void onResultCancel() {

                        }
                    };

                    // The confirm text shows the number of selected images. Cancelling leaves the
                    // selection and the mode as they are.
                    DialogUtils.showAlertDialogConfirm(context, getString(R.string.delete_image_multi, lstImageDelete.size()), getString(R.string.yes), getString(R.string.no), onResultClickDialog, false);
                    return true;

                case R.id.menu_merge:
                    // Merge only closes the mode, which clears the selection through
                    // onDestroyActionMode.
                    mode.finish();
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Restores the status bar color: white when AppUtils.isAndroid23 is true, transparent
            // otherwise.
            if (AppUtils.isAndroid23()) {
                context.getWindow().setStatusBarColor(getResources().getColor(android.R.color.white));
            } else {
                context.getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
            }

            mActionMode = null;
            // Every route that ends the mode passes through here, so the selection flags,
            // typeClick and breakClick are always reset together.
            for (ItemImage itemImage : lstImage) {
                itemImage.setStatusChoose(false);
            }
            typeClick = TYPE_VIEW;
            breakClick = 0;
            if (itemImageAdapter != null) itemImageAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Counts selected items with a full scan of lstImage on each call.
     */
    private int countSelect() {
        int count = 0;
        for (ItemImage item : lstImage) {
            if (item.isStatusChoose()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sticky and delivered on the main thread. An event posted before registration is therefore
     * still handled during onCreateView, and the task is always started from the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void checkReloadFile(EventReloadFile event) {
        if (event != null) {
            Log.d("##", "checkReloadFile type = " + event.getTypeMedia());

            if (event.isReload()) {
                // Only TYPE_IMAGE triggers a rescan. The sticky event is removed in every case, so
                // a later register does not receive it again.
                if (event.getTypeMedia() == EventReloadFile.TYPE_IMAGE) {
                    new GetListFileTask().execute();
                }
            }
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any open action mode. The unregister pairs with the register in onCreateView, so
        // a recreated view does not register twice.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        EventBus.getDefault().unregister(this);
    }
}
