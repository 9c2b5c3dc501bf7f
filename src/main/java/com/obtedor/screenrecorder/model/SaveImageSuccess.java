package com.obtedor.screenrecorder.model;

/**
 * Result of saving a screenshot: the PNG's path on success, null on failure.
 */
public interface SaveImageSuccess {
    void success(boolean isSuccess, String path);
}
