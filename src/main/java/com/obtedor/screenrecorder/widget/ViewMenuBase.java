/*
 * Forms the base for floating menus made of a center button and four action buttons. Subclasses
 * inflate a layout into rootView, bind the button fields in init and register this as the click
 * listener, all before the view is attached. On attach, each action button is animated relative to
 * btnCenter through ShowAnimationUtils. deAttachWithAnim runs the reverse animations and removes
 * the view from the given WindowManager when the record button's animation ends. Clicks become
 * EventAction posts on the default EventBus, keyed by an action string.
 */
package com.obtedor.screenrecorder.widget;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.model.event.EventAction;
import com.obtedor.screenrecorder.utils.ShowAnimationUtils;

import org.greenrobot.eventbus.EventBus;

public abstract class ViewMenuBase extends RelativeLayout implements View.OnClickListener {
    public View rootView;
    public Context mContext;
    public ImageView btnEye;
    public ImageView btnHome;
    public View btnCenter;
    public ImageView btnCapture;
    public ImageView btnRecord;

    /**
     * Only the context is stored here; the button fields stay null until a subclass calls init.
     */
    public ViewMenuBase(Context context) {
        super(context);
        this.mContext=context;
    }

    @Override
    protected void onAttachedToWindow() {
        // This reads all five button fields, so init must have run before attachment.
        super.onAttachedToWindow();
        ShowAnimationUtils.animate(btnCenter, btnCapture);
        ShowAnimationUtils.animate(btnCenter, btnEye);
        ShowAnimationUtils.animate(btnCenter, btnHome);
        ShowAnimationUtils.animate(btnCenter, btnRecord);
    }

    /**
     * Only btnRecord's animation carries a listener, so removal waits for that one to end.
     * mWindowManager must be the manager that added this view.
     */
    public void deAttachWithAnim(final WindowManager mWindowManager) {
        ShowAnimationUtils.unanimate(btnCenter, btnCapture, null);
        ShowAnimationUtils.unanimate(btnCenter, btnEye, null);
        ShowAnimationUtils.unanimate(btnCenter, btnHome, null);
        ShowAnimationUtils.unanimate(btnCenter, btnRecord, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mWindowManager.removeView(ViewMenuBase.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
    @Override
    public void onClick(View v) {
        // Each button id maps to one action string; any other id, such as btnCenter's, does
        // nothing.
        switch (v.getId()) {
            case R.id.btnRecord:
                EventBus.getDefault().post(new EventAction("action_record"));
                Log.d("##", "onClick ACTION_RECORD");
                break;
            case R.id.btnHome:
                EventBus.getDefault().post(new EventAction("action_home"));
                Log.d("##", "onClick ACTION_HOME");
                break;
            case R.id.btnCapture:
                EventBus.getDefault().post(new EventAction("action_capture"));
                Log.d("##", "onClick ACTION_CAPTURE");
                break;
            case R.id.btnEye:
                EventBus.getDefault().post(new EventAction("action_eye"));
                Log.d("##", "onClick ACTION_EYE");
                break;
        }
    }
    /**
     * Subclasses bind the button fields from rootView and set their click listeners here, calling
     * it from their constructors after inflation.
     */
    public abstract void init();

}
