/*
 * Inflates widget_home and exposes its container, show and hide images, and time text as public
 * fields for callers to change directly.
 */
package com.obtedor.screenrecorder.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtedor.screenrecorder.R;

public class ViewHomeWidget extends LinearLayout {
    View rootView;
    public RelativeLayout layoutHome;
    public ImageView viewShow;
    public ImageView viewHide;
    public TextView tvTimeValue;
    public int size = 0;

    public ViewHomeWidget(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_home, this);
        viewShow = rootView.findViewById(R.id.viewShow_Widget);
        viewHide = rootView.findViewById(R.id.viewHide_Widget);
        layoutHome = rootView.findViewById(R.id.layoutWidget);
        tvTimeValue = rootView.findViewById(R.id.tvTimeValue);
        // This runs in the constructor, before any layout pass, so getHeight returns 0 and size
        // starts at 0.
        size = rootView.getHeight();
    }
}
