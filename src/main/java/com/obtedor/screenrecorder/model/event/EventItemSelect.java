package com.obtedor.screenrecorder.model.event;

import com.obtedor.screenrecorder.model.IReloadFileDelete;

/**
 * Posted sticky when a list opens a viewer: the item's index and the callback that removes it from
 * the list if the viewer deletes the file.
 */
public class EventItemSelect {
    IReloadFileDelete iReloadFileDelete;

    int index;

    public EventItemSelect(IReloadFileDelete iReloadFileDelete, int index) {
        this.iReloadFileDelete = iReloadFileDelete;
        this.index = index;
    }

    public IReloadFileDelete getiReloadFileDelete() {
        return iReloadFileDelete;
    }

    public int getIndex() {
        return index;
    }
}
