/*
 * Builds and shows AlertDialogs whose button taps go to small callback interfaces: one is a
 * confirm dialog with a message, the other a text-input dialog. When isOverlay is set, the window
 * type is changed before show() so the dialog can appear above other apps. It uses
 * TYPE_APPLICATION_OVERLAY on API 26+ and TYPE_SYSTEM_ALERT below, and drawing there requires the
 * grant that AppUtils.checkOverlayPermission reports. Both methods show the dialog at once and
 * return nothing; results arrive only through the callbacks.
 */
package com.obtedor.screenrecorder.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Build;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obtedor.screenrecorder.R;

public class DialogUtils {

    /**
     * Each button dismisses the dialog first and then calls the matching callback, so
     * onResultClickDialog must not be null. Closing the dialog by back press or an outside tap
     * calls neither callback.
     */
    public static void showAlertDialogConfirm(Context context,
                                              String message,
                                              String btnOk, String btnCancel,
                                              final OnResultClickDialog onResultClickDialog, boolean isOverlay) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.confirm)
                .setMessage(message)
                .setPositiveButton(btnOk, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onResultClickDialog.onResultOk();
                    }
                })
                .setNegativeButton(btnCancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onResultClickDialog.onResultCancel();
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .create();

        // The window type is changed between create() and show(), while the dialog window is not
        // yet attached.
        if (isOverlay) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        alertDialog.show();
    }

    /**
     * Shows a titled dialog that holds one EditText with 24 dp side margins. OK passes the dialog
     * and the current text, which may be empty, to onResultOk without dismissing, so the callback
     * decides whether to close it, for example after checking the text. Cancel dismisses first and
     * then calls onResultCancel.
     */
    public static void showAlertDialogEditText(Context context,
                                               String title,
                                               String btnOk, String btnCancel,
                                               final OnResultClickDialogText onResultClickDialog, boolean isOverlay) {
        final EditText input = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Side margins of 24 dp.
        int margin = AppUtils.convertDpToPixel(context, 24);
        lp.setMargins(margin, 0, margin, 0);
        input.setLayoutParams(lp);

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(btnOk, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onResultClickDialog.onResultOk(dialog, input.getText().toString());
                    }
                })
                .setNegativeButton(btnCancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onResultClickDialog.onResultCancel();
                    }
                })
                .create();
        alertDialog.setView(input);
        if (isOverlay) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        alertDialog.show();
        // Focus is requested after show(), once the field belongs to a displayed window.
        input.requestFocus();
    }

    /**
     * Callbacks for the confirm dialog; each one runs after the dialog has been dismissed.
     */
    public interface OnResultClickDialog {
        void onResultOk();

        void onResultCancel();
    }

    /**
     * Callbacks for the text dialog; onResultOk gets the still-open dialog so it can dismiss it
     * itself.
     */
    public interface OnResultClickDialogText {
        void onResultOk(DialogInterface dialog, String text);

        void onResultCancel();
    }
}
