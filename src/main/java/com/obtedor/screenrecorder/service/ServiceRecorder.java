/*
 * Runs screen recording as a started service that drives one RecorderScreen held in a static
 * field, so the recorder outlives individual service instances. Each start command creates the
 * recorder if needed and calls startRecord, passing true only when the intent action is the string
 * "True". Stopping, starting the run, capturing a still image and leaving the foreground state are
 * all requested through EventBus events. The service receives these on the main thread between
 * registering in onCreate and unregistering in onDestroy. A stop event that finds no recorder is
 * answered with a sticky status event.
 */
package com.obtedor.screenrecorder.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.obtedor.screenrecorder.model.event.EventCaptureWhenRecoder;
import com.obtedor.screenrecorder.model.event.EventStartRecorder;
import com.obtedor.screenrecorder.model.event.EventStatusRecorder;
import com.obtedor.screenrecorder.model.event.EventStopForeground;
import com.obtedor.screenrecorder.model.event.EventStopRecorder;
import com.obtedor.screenrecorder.model.recoder.RecorderScreen;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServiceRecorder extends Service {

    private static final String STRID_NOTIFI_RECODER = "Notification";
    private static final int ID_NOTIFI_RECODER = 10;
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_STOP = "action_stop";
    boolean notifiIsShow = false;
    boolean isResume = false;
    NotificationManager notificationManager;
    NotificationCompat.Builder builder;
    /**
     * These are status codes carried by EventStatusRecorder; only TYPE_STOP is posted from this
     * class.
     */
    public static final int TYPE_RUN = 160;
    public static final int TYPE_STOP = 161;
    public static final int TYPE_WAIT = 162;
    RemoteViews smallViewNotifi;
    Context context;
    /**
     * The field is static, so a recorder built by one service instance is reused by the next; only
     * stopRecorder sets it back to null.
     */
    static RecorderScreen recorderScreen;

    public ServiceRecorder() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    /**
     * A null intent, as after a sticky restart, and any action other than "True" both call
     * startRecord(false); the recorder is created on first use and reused afterwards.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = getApplicationContext();
        Log.d("##", "ServiceRecorder: onStartCommand");

        if (intent != null) {
            if ("True".equals(intent.getAction())) {
                if (recorderScreen != null) {
                    recorderScreen.startRecord(true);
                } else {
                    recorderScreen = new RecorderScreen(context);
                    recorderScreen.startRecord(true);
                }

            } else {
                if (recorderScreen != null) {
                    recorderScreen.startRecord(false);
                } else {
                    recorderScreen = new RecorderScreen(context);
                    recorderScreen.startRecord(false);
                }

            }
        } else {
            if (recorderScreen != null) {
                recorderScreen.startRecord(false);
            } else {
                recorderScreen = new RecorderScreen(context);
                recorderScreen.startRecord(false);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Below Lollipop this does nothing. Otherwise stopRecord runs only while the static
     * RecorderScreen.recording flag is set, but the field is cleared either way, so the next start
     * command builds a new recorder.
     */
    private void stopRecorder(boolean isSave) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d("##", "stopRecorder: ");
            if (RecorderScreen.recording) {
                recorderScreen.stopRecord(isSave);
            }
            recorderScreen = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * stopForeground(true) also removes the foreground notification, while the service itself
     * keeps running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkStopFore(EventStopForeground stop) {
        if (stop != null) {
            stopForeground(true);
        }
    }

    /**
     * The subscription is sticky, so a stop request posted before this service registers is still
     * delivered when it registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void checkstopRecorder(EventStopRecorder stop) {
        Log.d("##", "checkstopRecorder: 0000000000000");
        if (stop != null) {
            int type = stop.getType();
            if (recorderScreen != null) {
                // EventStopRecorder.TYPE_STOP stops without saving and TYPE_PAUSE with saving. The
                // sticky event is removed only for these two types, so any other type stays and is
                // redelivered.
                switch (type) {
                    case EventStopRecorder.TYPE_STOP:
                        if (recorderScreen != null) {
                            stopRecorder(false);
                        }
                        EventBus.getDefault().removeStickyEvent(stop);
                        break;
                    case EventStopRecorder.TYPE_PAUSE:
                        if (recorderScreen != null) {
                            stopRecorder(true);
                        }
                        EventBus.getDefault().removeStickyEvent(stop);
                        break;
                }
            } else {
                // With no recorder, the event is not removed from the sticky store. A stop request
                // answers with a sticky TYPE_STOP status instead.
                if (type == EventStopRecorder.TYPE_START) {
                    isResume = false;
                }
                if (type == EventStopRecorder.TYPE_STOP) {
                    EventBus.getDefault().postSticky(new EventStatusRecorder(TYPE_STOP, false));
                }
            }
        }
    }

    /**
     * This handler expects recorderScreen to have been created by an earlier start command, and it
     * calls run only when the event's flag is true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkStartRecorder(EventStartRecorder start) {
        if (start != null && start.isStart()) {
            recorderScreen.run();
        }
    }

    /**
     * The event's callback is handed to captureImage so it can report the saved image; like the
     * start handler, this expects a recorder to exist already.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkClickCapture(EventCaptureWhenRecoder recoder) {
        Log.d("##", "checkClickCapture: ");
        if (recoder != null) {
            recorderScreen.captureImage(recoder.getSaveImageSuccess());
        }
    }

    /**
     * Returning null means clients cannot bind, so the service is driven only through start
     * commands and events.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
