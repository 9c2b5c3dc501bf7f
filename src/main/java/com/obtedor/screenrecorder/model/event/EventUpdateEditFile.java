/*
 * Carries one boolean, isUpdate, exposed through a getter and a setter.
 */
package com.obtedor.screenrecorder.model.event;

public class EventUpdateEditFile {
    boolean isUpdate;

    public EventUpdateEditFile(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdate(boolean update) {
        isUpdate = update;
    }
}
