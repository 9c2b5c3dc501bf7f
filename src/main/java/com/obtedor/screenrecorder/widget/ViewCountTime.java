/*
 * Inflates widget_count_time and displays an integer count in its tvCountTime text.
 */
package com.obtedor.screenrecorder.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtedor.screenrecorder.R;

public class ViewCountTime extends RelativeLayout {
    View rootView;
    TextView tvCountValue;

    public ViewCountTime(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_count_time, this);
        tvCountValue = rootView.findViewById(R.id.tvCountTime);
    }

    /**
     * The number is shown in decimal, so 3 becomes "3". String.valueOf is needed because
     * setText(int) would treat the int as a string resource id.
     */
    public void setCountTime(int countTime){
        tvCountValue.setText(String.valueOf(countTime));
    }
}
