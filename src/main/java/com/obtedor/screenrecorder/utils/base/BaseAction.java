package com.obtedor.screenrecorder.utils.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.model.DeleteMediaSuccess;
import com.obtedor.screenrecorder.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Share, delete and vibrate actions shared by the screens, the overlay and the services.
 */
public class BaseAction {

    /**
     * Shares the files through a chooser: ACTION_SEND for one, ACTION_SEND_MULTIPLE for several.
     * Plain paths become file Uris (the callers reset StrictMode's VM policy first). A service or
     * overlay passes fromService, which starts the chooser in a new task; otherwise context is
     * the activity and gets requestCode back.
     */
    public static void shareBA(Context context, int requestCode, List<String> paths, boolean fromService) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(toUri(path));
        }
        String name = uris.get(0).getLastPathSegment();
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_with));
        if (fromService) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } else {
            ((Activity) context).startActivityForResult(chooser, requestCode);
        }
    }

    /**
     * Deletes the files and drops them from the media store, then reports on the main thread how
     * many were deleted and which. It may be called from a background thread.
     */
    public static void deleteBA(Context context, final DeleteMediaSuccess deleteMediaSuccess, List<String> paths) {
        final ArrayList<String> deleted = new ArrayList<>();
        ArrayList<String> scan = new ArrayList<>();
        for (String path : paths) {
            Uri uri = toUri(path);
            if ("content".equals(uri.getScheme())) {
                if (context.getContentResolver().delete(uri, null, null) > 0) {
                    deleted.add(path);
                }
            } else if (new File(uri.getPath()).delete()) {
                deleted.add(path);
                scan.add(uri.getPath());
            }
        }
        // Scanning a path whose file is gone removes its media store entry.
        if (!scan.isEmpty()) {
            MediaScannerConnection.scanFile(context, scan.toArray(new String[0]), null, null);
        }
        if (deleteMediaSuccess != null) {
            final boolean isSuccess = !paths.isEmpty() && deleted.size() == paths.size();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deleteMediaSuccess.deleteSuccess(isSuccess, deleted.size(), deleted);
                }
            });
        }
    }

    public static void playVibrator(Context context) {
        AppUtils.vibrate(context);
    }

    /**
     * ServiceHandlingCapture passes Uri strings (content:// of the app's provider, or file://);
     * the other callers pass plain paths.
     */
    private static Uri toUri(String path) {
        if (path.startsWith("content:") || path.startsWith("file:")) {
            return Uri.parse(path);
        }
        return Uri.fromFile(new File(path));
    }
}
