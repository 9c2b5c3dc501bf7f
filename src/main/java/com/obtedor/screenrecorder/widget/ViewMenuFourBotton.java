/*
 * Provides a menu variant that inflates widget_menu_four_bottom and binds its center and four
 * action buttons through init. Clicks are handled by the base class's onClick.
 */
package com.obtedor.screenrecorder.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.obtedor.screenrecorder.R;

public class ViewMenuFourBotton extends ViewMenuBase implements View.OnClickListener {
    public ViewMenuFourBotton(@NonNull Context context) {
        super(context);
        rootView= LayoutInflater.from(context).inflate(R.layout.widget_menu_four_bottom,this);
        init();
    }

    /**
     * This must run after inflation, because the lookups read rootView. btnCenter gets no
     * listener, so it only serves as the animation anchor.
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
