/*
 * Carries one boolean, isRemoveView, exposed through a getter and a setter.
 */
package com.obtedor.screenrecorder.model.event;

public class EventShowDialogPermission {
    boolean isRemoveView;

    public EventShowDialogPermission(boolean isRemoveView) {
        this.isRemoveView = isRemoveView;
    }

    public boolean isRemoveView() {
        return isRemoveView;
    }

    public void setRemoveView(boolean removeView) {
        isRemoveView = removeView;
    }
}
