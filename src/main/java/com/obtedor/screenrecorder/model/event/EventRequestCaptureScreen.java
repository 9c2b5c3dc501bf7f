/*
 * Carries a screen-capture Intent, an int location code and an IResnpondCapture callback.
 * CaptureScreen posts it sticky with location 131 and, on a true response, builds its projection
 * from the data passed to the callback.
 */
package com.obtedor.screenrecorder.model.event;

import android.content.Intent;

import com.obtedor.screenrecorder.model.IResnpondCapture;

public class EventRequestCaptureScreen {
    Intent intent;
    IResnpondCapture iResnpondCapture;

    int location;

    /**
     * The parameter order is intent, location, callback, which differs from the field order.
     */
    public EventRequestCaptureScreen(Intent intent, int location , IResnpondCapture iResnpondCapture) {
        this.intent = intent;
        this.iResnpondCapture = iResnpondCapture;
        this.location = location;
    }

    public IResnpondCapture getiResnpondCapture() {
        return iResnpondCapture;
    }

    public void setiResnpondCapture(IResnpondCapture iResnpondCapture) {
        this.iResnpondCapture = iResnpondCapture;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }
}
