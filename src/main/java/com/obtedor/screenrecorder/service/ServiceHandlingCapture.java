/*
 * Handles share and delete requests for one captured media item, sent as start commands whose data
 * URI names the item. A share request passes the URI to BaseAction.shareBA and stops the service
 * at once. A delete request passes it to BaseAction.deleteBA and stops the service only after the
 * deletion callback reports a result. Any non-null action also posts an event asking for the popup
 * notification to be removed.
 */
package com.obtedor.screenrecorder.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.model.DeleteMediaSuccess;
import com.obtedor.screenrecorder.model.event.EventRemovePopupNotification;
import com.obtedor.screenrecorder.utils.base.BaseAction;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ServiceHandlingCapture extends Service {
    Context context;
    
    /**
     * These are the intent actions this service acts on; any other non-null action skips both
     * branches but still triggers the popup-removal event.
     */
    public static final String ACTION_DELETE = "delete_image";
    public static final String ACTION_SHARE = "share_image";

    public ServiceHandlingCapture() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // A sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;
        Log.d("##", "onStartCommand: " + action);
        // The application context is kept in a field because the delete callback's Runnable runs
        // later and needs it for its toast.
        context = getApplicationContext();
        if (action != null) {
            if (action.equals(ACTION_SHARE)) {
                List<String> paths = new ArrayList<>();
                Uri uri = intent.getData();

                if (uri != null) {
                    // Only the single URI string is added, so the list passed on always holds
                    // exactly one entry.
                    paths.add(uri.toString());
                    Log.d("##", "onStartCommand: " + paths.get(0));
                    // An empty VmPolicy builder builds a policy with no checks enabled, and it
                    // replaces the process-wide VM policy before the share call runs.
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    BaseAction.shareBA(context, 101, paths, true);
                    // No callback is given to shareBA, so the service stops as soon as the call
                    // returns.
                    stopSelf();
                }
            }


            if (action.equals(ACTION_DELETE)) {

                List<String> paths = new ArrayList<>();

                if (intent.getData() != null) {
                    paths.add(intent.getDataString());
                    // The result is posted to the main looper because toasts need a looper thread;
                    // stopSelf sits in the same Runnable so the service stays started until
                    // deleteBA reports back.
                    DeleteMediaSuccess deleteMediaSuccess = new DeleteMediaSuccess() {
                        @Override
                        public void deleteSuccess(final boolean isSuccess, final int count, ArrayList<String> pathsSuccess) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isSuccess) {
                                        // count comes from deleteBA and fills the format argument
                                        // of whichever string resource is chosen.
                                        Toast.makeText(context, getString(R.string.delete_success_multi, count), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, getString(R.string.delete_failed, count), Toast.LENGTH_SHORT).show();
                                    }
                                    stopSelf();
                                }
                            });
                        }
                    };


                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    BaseAction.deleteBA(context, deleteMediaSuccess, paths);
                }
            }

            // This is posted for every non-null action, including unrecognised ones and share or
            // delete requests with no data.
            EventBus.getDefault().post(new EventRemovePopupNotification(true));
        }


        // The base Service result is returned, which makes the service sticky for current targets,
        // so a restart can arrive with a null intent.
        return super.onStartCommand(intent, flags, startId);
    }


    public static void showNotifiSuccess(Context context, String msg) {
    }

}
