/*
 * Wraps a SaveImageSuccess callback so that whoever receives this object can report a screenshot
 * result back to the creator of the event.
 */
package com.obtedor.screenrecorder.model.event;

import com.obtedor.screenrecorder.model.SaveImageSuccess;

public class EventCaptureWhenRecoder {

    SaveImageSuccess saveImageSuccess;

    public EventCaptureWhenRecoder(SaveImageSuccess saveImageSuccess) {
        this.saveImageSuccess = saveImageSuccess;
    }

    public SaveImageSuccess getSaveImageSuccess() {
        return saveImageSuccess;
    }

    public void setSaveImageSuccess(SaveImageSuccess saveImageSuccess) {
        this.saveImageSuccess = saveImageSuccess;
    }
}
