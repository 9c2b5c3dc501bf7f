/*
 * Provides a menu variant that inflates widget_menu_four_left and binds its buttons through init,
 * leaving click handling to the base class.
 */
package com.obtedor.screenrecorder.widget;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;

import com.obtedor.screenrecorder.R;

public class ViewMenuFourLeft extends ViewMenuBase {

    public ViewMenuFourLeft(@NonNull Context context) {
        super(context);
        rootView= LayoutInflater.from(context).inflate(R.layout.widget_menu_four_left,this);
        init();
    }

    /**
     * This runs after rootView is inflated. Only the four action buttons get this as their
     * listener, and btnCenter is just the animation anchor.
     */
    @Override
    public void init() {
        btnCenter=rootView.findViewById(R.id.btnCenter);
        btnCapture=rootView.findViewById(R.id.btnCapture);
        btnEye=rootView.findViewById(R.id.btnEye);
        btnHome=rootView.findViewById(R.id.btnHome);
        btnRecord=rootView.findViewById(R.id.btnRecord);

        btnCapture.setOnClickListener(this);
        btnEye.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnHome.setOnClickListener(this);
    }
}
