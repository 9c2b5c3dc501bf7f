/*
 * Shows messages through one shared Toast that is created on first use and then updated in place,
 * so a new message replaces the text of the current toast instead of stacking another one. The
 * three methods differ only in duration and placement.
 */
package com.obtedor.screenrecorder.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Created with the first caller's context and reused for every later call.
     */
    private static Toast toast;

    public static void showToast(Context context, String message, int time) {
        if (toast == null) {
            toast = Toast.makeText(context, message, time);
            // A y offset of 130 px lifts the toast 130 pixels above the bottom edge.
            toast.setGravity(Gravity.BOTTOM, 0, 130);
        } else {
            // Gravity is set again on every reuse because showToastCenter may have left the shared
            // toast centred.
            toast.setDuration(time);
            toast.setGravity(Gravity.BOTTOM, 0, 130);
            toast.setText(message);
        }
        toast.show();
    }

    public static void showToast(Context context, String message) {
        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            // Gravity.CENTER is 0x11 and BOTTOM is 0x50; ORed together they give 0x51, which is
            // BOTTOM plus CENTER_HORIZONTAL.
            toast.setGravity(Gravity.CENTER | Gravity.BOTTOM, 0, 130);
        } else {
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER | Gravity.BOTTOM, 0, 130);
            toast.setText(message);
        }
        toast.show();
    }

    public static void showToastCenter(Context context, String message) {
        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            // With zero offsets the toast sits in the middle of the screen.
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setText(message);
        }
        toast.show();
    }

}
