/*
 * Wraps a dialog builder that lists items as radio buttons, one preselected, and sends each pick
 * to the subclass.
 */
package com.obtedor.screenrecorder.utils.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A single-choice dialog; the subclass's onClick receives the picked index.
 */
public abstract class BaseDialogRadiobox implements DialogInterface.OnClickListener {
    private AlertDialog.Builder builder;

    public BaseDialogRadiobox(Context context, String title, String[] items, int checked) {
        // A checked of -1 preselects nothing; picking an item does not close the dialog.
        builder = new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(items, checked, this);
    }

    public void show() {
        // Each call creates and shows a new dialog.
        builder.show();
    }
}
