/*
 * Binds buttons the same way as the four-right menu, but from the four-top layout; four of them
 * send clicks to this view's listener.
 */
package com.obtedor.screenrecorder.widget;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;

import com.obtedor.screenrecorder.R;

public class ViewMenuFourTop extends ViewMenuBase {
    public ViewMenuFourTop(@NonNull Context context) {
        super(context);
        // Passing this as the root attaches the layout's children here and returns this view.
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_menu_four_top, this);
        // Called only after inflation so findViewById can find the buttons.
        init();
    }

    @Override
    public void init() {
        btnCenter = rootView.findViewById(R.id.btnCenter);
        btnCapture = rootView.findViewById(R.id.btnCapture);
        btnEye = rootView.findViewById(R.id.btnEye);
        btnHome = rootView.findViewById(R.id.btnHome);
        btnRecord = rootView.findViewById(R.id.btnRecord);

        btnCapture.setOnClickListener(this);
        btnEye.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnHome.setOnClickListener(this);
    }
}
