package com.obtedor.screenrecorder.model.videoTrimmer.interfaces;

/**
 * Told when HgLVideoTrimmer's preview has prepared its video.
 */
public interface OnHgLVideoListener {

    void onVideoPrepared();
}
