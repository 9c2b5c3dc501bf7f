package com.obtedor.screenrecorder.model.videoTrimmer.interfaces;

import android.net.Uri;

/**
 * Callbacks of HgLVideoTrimmer's Save and Cancel buttons. getResult and onError arrive on the main
 * thread.
 */
public interface OnTrimVideoListener {

    void onTrimStarted();

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
