/*
 * Wraps the app's private SharedPreferences file for string and boolean settings, and builds
 * folder and file paths for screenshots, recordings, and edited or merged videos. Instance methods
 * go through one SharedPreferences opened in the constructor, and each write is committed with
 * apply(). getFileName calls getFolder, which calls getAppPath and creates the directory when it
 * is missing, so asking for a file name also makes sure its folder exists.
 */
package com.obtedor.screenrecorder.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SharedPreferenceUtils {
    /**
     * Name of the preferences file; the constructor and both static preference methods open this
     * same file.
     */
    public static final String PREFS_NAME = "RecordScreenACB";
    public static final String FILE_SETTING_RESOLUTION = "setting_video_res";
    public static final String FILE_SETTING_COUNTDOWN = "setting_countdown";
    public static final String FILE_SETTING_SHAKE_CLOSE = "setting_shake_close";
    public static final String FILE_SETTING_DONT_CLOSE_APP = "setting_dont_close_app";
    public static final String FILE_SETTING_HIDE_WINDOW = "setting_hide_window";
    public static final String FILE_SETTING_AUDIO_RECORD = "setting_audio_record";
    public static final String FILE_SETTING_OFF_PREVIEW = "setting_tat_de_xuat";
    public static final String FILE_SETTING_INVERT_COLOR = "setting_invert_color";
    public static final String FILE_SETTING_CUSTOM_NOTCH = "setting_custom_notch";
    public static final String FILE_SETTING_FPS = "setting_fps";
    public static final String FILE_FIRST_OPEN = "first_open";
    public static final String FILE_SETTING_SAVE_LOCATION = "setting_save_location";
    public static final String FILE_SETTING_QUALITY = "setting_quality";
    public static final String FILE_SETTING_INTENT_CAPTURE = "setting_intent_capture";

    public static final String RECORDER_NAME = "Recorder";
    public static final String SCREENSHOT_NAME = "Screenshot";
    public static final String VIDEO_EDIT_NAME = "Edited";
    public static final String VIDEO_MERGE_NAME = "Merge";
    /**
     * Relative subfolders under the app root. Each ends with a separator so a file name can be
     * appended directly.
     */
    public static final String SCREEN_CAPTURE_PATH = "360_Recorder"+ File.separator +"Screenshots"+File.separator;
    public static final String RECORDER_FILE_PATH = "360_Recorder"+ File.separator +"Recorders"+File.separator;
    public static final String EDIT_VIDEO_PATH = "360_Recorder"+ File.separator +"Video Edited"+File.separator;
    /**
     * Folder type codes that getFolder and getFileName accept. Any other value adds no subfolder,
     * no name prefix and no extension.
     */
    public static final int TYPE_FOLDER_CAPTURE = 160;
    public static final int TYPE_FOLDER_RECORDER = 161;
    public static final int TYPE_FOLDER_EDIT_VIDEO = 162;
    public static final int TYPE_FOLDER_MERGE_VIDEO = 163;
    Context context;
    /**
     * Opened once per instance, so repeated get and put calls reuse the same handle.
     */
    SharedPreferences sharedPreferences;

    public SharedPreferenceUtils(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty string when the key is absent. If the key holds a value of another type,
     * getString throws ClassCastException.
     */
    public String getString(String key) {
        return sharedPreferences.getString(key, "");
    }

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a
     * following get already sees the new value.
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns false when the key is absent. The primitive result is boxed, so the Boolean is never
     * null.
     */
    public Boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void saveIntentCapture(Context mContext, Intent intent) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = prefs.edit();
        Log.d("##", "saveIntentCapture: 1"+ intent.toUri(Intent.URI_INTENT_SCHEME));
        Log.d("##", "saveIntentCapture: 3"+ intent.toUri(Intent.URI_ALLOW_UNSAFE));
        Log.d("##", "saveIntentCapture: 4"+ intent.toUri(0));
        mEditor.apply();
    }

    public static Intent getIntentCapture(Context mContext) {

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String intentString = prefs.getString(FILE_SETTING_INTENT_CAPTURE, "");
        if (intentString == null || intentString.equals("")){
            Log.d("##", "getIntentCapture " + intentString  +"......");
            return null;
        }else {
            return null;
        }
    }

    /**
     * Uses the shared external storage root when it is mounted, and the app's internal files
     * directory otherwise. The path has no trailing separator, which is why getFolder adds one.
     */
    public static String getAppPath(Context context) {
        File dir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = Environment.getExternalStorageDirectory();
        } else {
            dir = context.getFilesDir();
        }
        return dir.toString();
    }

    /**
     * Builds the root, a separator and the subfolder for the type, then creates the directory tree
     * if it is missing. TYPE_FOLDER_EDIT_VIDEO and TYPE_FOLDER_MERGE_VIDEO share the Video Edited
     * folder. For example, TYPE_FOLDER_RECORDER on a root R gives R/360_Recorder/Recorders/.
     */
    public static String getFolder(Context context , int typeFolder){
        StringBuffer buffer =new StringBuffer();
        buffer.append(getAppPath(context));
        buffer.append(File.separator);
        switch (typeFolder){
            case TYPE_FOLDER_CAPTURE:
                buffer.append(SCREEN_CAPTURE_PATH);
                break;
            case TYPE_FOLDER_RECORDER:
                buffer.append(RECORDER_FILE_PATH);
                break;
            case TYPE_FOLDER_EDIT_VIDEO:
            case TYPE_FOLDER_MERGE_VIDEO:
                buffer.append(EDIT_VIDEO_PATH);
                break;
        }
        File mFolder = new File(buffer.toString());
        if (!mFolder.exists()){
            mFolder.mkdirs();
        }
        Log.d("##", "getFolder: "+ buffer.toString());
        return buffer.toString();
    }

    /**
     * Builds a full file path from the folder, a type prefix, an underscore, a timestamp and an
     * extension: .png for screenshots and .mp4 for the three video types. For example, a recording
     * gives <folder>Recorder_yyyyMMdd-HHmmss.mp4. Two calls for the same type within one second
     * produce the same name.
     */
    public static String getFileName(Context context,int typeFolder){
        // Uses the default locale and time zone. A new formatter is made on each call, since
        // SimpleDateFormat is not thread-safe.
        String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        StringBuffer buffer =new StringBuffer();
        buffer.append(getFolder(context,typeFolder));
        switch (typeFolder){
            case TYPE_FOLDER_CAPTURE:
                buffer.append(SCREENSHOT_NAME);
                break;
            case TYPE_FOLDER_RECORDER:
                buffer.append(RECORDER_NAME);
                break;
            case TYPE_FOLDER_EDIT_VIDEO:
                buffer.append(VIDEO_EDIT_NAME);
                break;
            case TYPE_FOLDER_MERGE_VIDEO:
                buffer.append(VIDEO_MERGE_NAME);
                break;
        }
        buffer.append("_");
        buffer.append(timeStamp);
        switch (typeFolder){
            case TYPE_FOLDER_CAPTURE:
                buffer.append(".png");
                break;
            case TYPE_FOLDER_RECORDER:
                buffer.append(".mp4");
                break;
            case TYPE_FOLDER_EDIT_VIDEO:
            case TYPE_FOLDER_MERGE_VIDEO:
                buffer.append(".mp4");
                break;
        }
        return buffer.toString();
    }
}
