// Stand-in for Firebase Crashlytics (not the real SDK): only what this app calls.
package com.google.firebase.crashlytics;

import android.util.Log;

/** Nothing is reported anywhere: log messages go to android.util.Log. */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Callers pass exception messages, which may be null. */
    public void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
