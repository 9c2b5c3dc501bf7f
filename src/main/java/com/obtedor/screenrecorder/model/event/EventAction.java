/*
 * Wraps one action string. The four ACTION_ constants are the values defined alongside it, though
 * the constructor and setter accept any string.
 */
package com.obtedor.screenrecorder.model.event;

public class EventAction {
    public static final String ACTION_RECORD = "action_record";
    public static final String ACTION_CAPTURE = "action_capture";
    public static final String ACTION_EYE = "action_eye";
    public static final String ACTION_HOME = "action_home";


    public String actionValue;

    public EventAction(String actionValue) {
        this.actionValue = actionValue;
    }

    public String getActionValue() {
        return actionValue;
    }

    public void setActionValue(String actionValue) {
        this.actionValue = actionValue;
    }
}
