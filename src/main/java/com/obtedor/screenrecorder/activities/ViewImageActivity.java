/*
 * Displays the image file named by the launching intent and lets the user share or delete it
 * through BaseAction. init runs from onCreate after the layout is set, records the single path in
 * tempListPath and hands it to Glide. Between onStart and onStop the activity is registered with
 * EventBus, and registering delivers any pending sticky EventItemSelect to getInterface on the
 * main thread, which fills iReloadFileDelete and indexImage. A confirmed, successful delete uses
 * those two fields to tell the caller which row to drop, then closes the screen.
 */
package com.obtedor.screenrecorder.activities;

import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.model.DeleteMediaSuccess;
import com.obtedor.screenrecorder.model.IReloadFileDelete;
import com.obtedor.screenrecorder.model.event.EventItemSelect;
import com.obtedor.screenrecorder.utils.DialogUtils;
import com.obtedor.screenrecorder.utils.base.BaseAction;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows one screenshot, whose plain file path is the intent data, with back, share and delete.
 * Opened from the Screenshots tab it gets a sticky EventItemSelect, so a delete can drop the grid
 * row; opened from the screenshot notification there is none.
 */
public class ViewImageActivity extends BaseActivity {
    /**
     * Holds the one path read in init, in the list form that the share and delete helpers take; it
     * stays empty when the intent carries no data.
     */
    private ArrayList<String> tempListPath = new ArrayList<>();
    private IReloadFileDelete iReloadFileDelete;
    /**
     * Stays -1 unless a sticky EventItemSelect arrives, and it is passed to reload only together
     * with the listener from that same event.
     */
    private int indexImage = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        init();
    }

    @Override
    protected void init() {
        findViewById(R.id.btnBackViewImage).setOnClickListener(this);
        findViewById(R.id.btnShareViewImage).setOnClickListener(this);
        findViewById(R.id.btnDeleteViewImage).setOnClickListener(this);
        // Without intent data there is no path to load, so the screen closes before the list or
        // Glide are touched.
        if (getIntent() == null || getIntent().getData() == null) {
            finish();
            return;
        }
        String path = getIntent().getData().getPath();
        tempListPath.add(path);
        Glide.with(this).load(new File(path)).into((ImageView) findViewById(R.id.imgViewImage));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here still catches the sticky event, because EventBus hands a matching
        // sticky event to a subscriber when it registers.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onStart. After a stop and restart the sticky event has already been removed,
        // so the fields keep what the first delivery set.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBackViewImage:
                finish();
                break;
            case R.id.btnShareViewImage:
                // Sets a VM policy that detects nothing, before BaseAction hands the path to
                // another app.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                BaseAction.shareBA(this, 101, tempListPath, false);
                break;
            case R.id.btnDeleteViewImage:
                DialogUtils.showAlertDialogConfirm(this, getString(R.string.delete_one_dialog_title),
                        getString(R.string.yes), getString(R.string.no), new DialogUtils.OnResultClickDialog() {
                            @Override
                            public void onResultOk() {
                                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                                BaseAction.deleteBA(ViewImageActivity.this, new DeleteMediaSuccess() {
                                    @Override
                                    public void deleteSuccess(boolean isSuccess, int count, ArrayList<String> deletedPaths) {
                                        if (isSuccess) {
                                            // count is the number of files BaseAction reports as
                                            // deleted.
                                            Toast.makeText(ViewImageActivity.this, getString(R.string.delete_success_multi, count), Toast.LENGTH_SHORT).show();
                                            // Only set when the grid sent its listener and index.
                                            if (iReloadFileDelete != null) {
                                                iReloadFileDelete.reload(indexImage);
                                            }
                                            finish();
                                        } else {
                                            Toast.makeText(ViewImageActivity.this, getString(R.string.delete_failed, count), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, tempListPath);
                            }

                            @Override
                            public void onResultCancel() {
                            }
                        }, false);
                break;
        }
    }

    /**
     * Taken and removed, so a later viewer does not get the same index and listener again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getInterface(EventItemSelect eventItemSelect) {
        if (eventItemSelect != null) {
            iReloadFileDelete = eventItemSelect.getiReloadFileDelete();
            indexImage = eventItemSelect.getIndex();
            EventBus.getDefault().removeStickyEvent(eventItemSelect);
        }
    }
}
