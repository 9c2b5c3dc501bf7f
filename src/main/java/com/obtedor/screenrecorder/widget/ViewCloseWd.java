/*
 * Inflates widget_close_wd and reports the width of its layoutValue image in pixels as an
 * EventSizeViewClose on the default EventBus. The width is read in a runnable posted to that view,
 * so it runs after the constructor has returned. Read inside the constructor, before any layout
 * pass, getWidth would return 0.
 */
package com.obtedor.screenrecorder.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.model.event.EventSizeViewClose;

import org.greenrobot.eventbus.EventBus;

public class ViewCloseWd extends LinearLayout {
    View rootView;
    ImageView layoutValue;

    public ViewCloseWd(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_close_wd, this);
        layoutValue = rootView.findViewById(R.id.layoutValue);
        getSize();
    }

    private void getSize(){
        layoutValue.post(new Runnable() {
            @Override
            public void run() {
                int width = layoutValue.getWidth();
                EventBus.getDefault().post(new EventSizeViewClose(width));
                Log.d("##", "run: ");
            }
        });
    }
}
