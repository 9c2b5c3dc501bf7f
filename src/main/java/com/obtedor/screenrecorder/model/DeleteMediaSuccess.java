package com.obtedor.screenrecorder.model;

import java.util.ArrayList;

/**
 * Result of BaseAction.deleteBA, on the main thread: count is the number of files deleted and
 * deletedPaths holds them as they were given.
 */
public interface DeleteMediaSuccess {
    void deleteSuccess(boolean isSuccess, int count, ArrayList<String> deletedPaths);
}
