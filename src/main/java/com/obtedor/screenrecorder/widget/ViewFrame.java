/*
 * Inflates layout_gray_bg into this LinearLayout and holds no further logic.
 */
package com.obtedor.screenrecorder.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtedor.screenrecorder.R;

public class ViewFrame extends LinearLayout {
    View rootView;
    ImageView frame;

    public ViewFrame(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_gray_bg, this);
    }
}
