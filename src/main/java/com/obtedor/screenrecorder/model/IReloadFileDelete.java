package com.obtedor.screenrecorder.model;

/**
 * Told by a viewer that the item at position of the list that opened it was deleted.
 */
public interface IReloadFileDelete {
    void reload(int position);
}
