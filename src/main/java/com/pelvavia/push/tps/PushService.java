/*
 * Android service that runs the push connection on two HandlerThreads. One blocks in
 * ConnectionManager.poll and rebroadcasts each received message to the package registered for its
 * app key; the other sends heartbeats. A repeating wakeup alarm restarts the service every three
 * minutes with a keep-alive extra. handleExtras turns a start command's extras into a heartbeat
 * message, a poll message or nothing, depending on whether TPSManager reports a connection.
 * release stops both threads; onDestroy and the uncaught-exception handler both call it.
 */
package com.pelvavia.push.tps;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.pelvavia.push.PushConfig;
import com.pelvavia.push.PushManager;
import com.pelvavia.push.common.BaseService;
import com.pelvavia.push.log.PushLogger;
import com.pelvavia.push.utils.StrUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushService extends BaseService {
    private static final String TAG = PushLogger.getFormattedTag(PushService.class.getSimpleName());
    /**
     * Added by the alarm intent; when present on a connected service, it selects the heartbeat
     * path.
     */
    public static final String ACTION_EXTRA_KEY_KEEP_ALIVE = "keep-alive";

    private Looper mPollingLooper;
    private HandlerThread mPollingThread;
    private PollingHandler mPollingHandler;

    private Looper mHeartbeatLooper;
    private HandlerThread mHeartbeatThread;
    private HeartbeatHandler mHeartbeatHandler;

    private static final int MSG_WHAT_POLLING = 1;
    private static final int MSG_WHAT_HEARTBEAT = 3;

    /**
     * 1000*60*3 = 180,000 ms; the first alarm fires this long after onCreate.
     */
    private static final long KEEP_ALIVE_INTERVAL = 1000 * 60 * 3;

    private final class MessageReceivedListener implements Connection.MessageListener {

        @Override
        public boolean receiveMessage(JSONObject tpsMessage) {
            try {
                PushLogger.debug(TAG, "New TPS message received:" + tpsMessage.toString(2));
                // A frame without "msgs" is treated as handled, so Connection acknowledges it.
                if(!tpsMessage.has("msgs")) {
                    return true;
                }
                JSONArray msgJSONArray = tpsMessage.getJSONArray("msgs");
                int msgCount = msgJSONArray.length();
                for (int i = 0; i < msgCount; i++) {
                    // A fresh intent for each message stops extras from one message carrying over
                    // into the next.
                    Intent intent = new Intent("com.pelvavia.push.action.RECEIVE");
                    JSONObject msgContent = msgJSONArray.getJSONObject(i);
                    String appKey = msgContent.getString("appKey");
                    // The package comes from the mapping stored by handleExtras. An unknown appKey
                    // skips only this message; the rest are still processed and the frame is
                    // acknowledged.
                    String packageName = TPSPreference.getInstance().getPackageName(appKey);

                    if(packageName == null) {
                        PushLogger.warn(TAG,
                                String.format("No permission found for appKey: %s", appKey));
                    } else {
                        PushLogger.info(TAG, String.format("Get %s for %s", packageName, appKey));
                        JSONObject msg = msgContent.getJSONObject("content");
                        // If "content" or this key is missing, the whole frame returns false and
                        // gets no ack, although earlier messages in the array may already have
                        // been broadcast.
                        String nid = msg.getString("com_pushyun_nid");
                        if (!isDuplicatedMessage(nid)) {
                            Iterator<String> it = msg.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                // Every content value is copied as a String extra under its own
                                // key.
                                intent.putExtra(key, msg.getString(key));
                            }

                            // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12; it lets packages
                            // in the stopped state receive the broadcast.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            // Only receivers holding packageName + ".permission.PUSH" get the
                            // message.
                            sendBroadcast(intent, packageName + ".permission.PUSH");
                        } else {
                            PushLogger.warn(TAG, "Duplicated message");
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                PushLogger.error(TAG, e);
                // Returning false means Connection sends no ack for this frame.
                return false;
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    //
    // Thread
    //
    // ////////////////////////////////////////////////////////////////////////////////////

    private final int NOTIFICATION_ID = 222;

    /**
     * An error escaping either thread tears down both threads and stops the service.
     */
    private final Thread.UncaughtExceptionHandler mThreadExceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            // TODO Handle error

            String threadName = thread.getName();
            PushLogger.error(TAG, "Thread " + threadName
                    + " stopped with exception", e);

            release();
            stopSelf();
        }
    };

    private static class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Catching Throwable keeps the looper thread alive after a message fails.
            try {
                String msgWhat = msg.what == MSG_WHAT_POLLING ? "Polling" : "HeartBeat";
                PushLogger.debug(TAG, String.format("Receive %s with %s", msgWhat,
                        StrUtils.toString(msg.getData())));
                processMessage(msg);
            } catch (Throwable e) {
                // TODO Handle error
                PushLogger.error(TAG, e);
            }
        }

        /**
         * The base version only logs; subclasses override it for their own message type.
         */
        public void processMessage(Message msg) {
            PushLogger.debug(TAG, "ServiceHandler processMessage");
        }
    }

    private final class PollingHandler extends ServiceHandler {
        public PollingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void processMessage(Message msg) {
            switch (msg.what) {
            case MSG_WHAT_POLLING:
                // poll loops until the network drops, so this thread stays busy that long and
                // later polling messages wait in its queue.
                TPSManager.getInstance().getConnectionManager().poll();
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    private final class HeartbeatHandler extends ServiceHandler {
        public HeartbeatHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void processMessage(Message msg) {
            switch (msg.what) {
            case MSG_WHAT_HEARTBEAT:
                // A separate thread means keep-alive writes are not stuck behind the blocking
                // poll.
                TPSManager.getInstance().getConnectionManager().heartbeat();
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        // initialize the polling thread
        mPollingThread = new HandlerThread("Polling Thread", 9);
        mPollingThread.setUncaughtExceptionHandler(mThreadExceptionHandler);
        mPollingThread.start();
        // getLooper waits for the started thread to create its looper, so start must come first.
        mPollingLooper = mPollingThread.getLooper();
        mPollingHandler = new PollingHandler(mPollingLooper);

        // initialize the heartbeat thread
        mHeartbeatThread = new HandlerThread("Heartbeat Thread", 9);
        mHeartbeatThread.setUncaughtExceptionHandler(mThreadExceptionHandler);
        mHeartbeatThread.start();
        mHeartbeatLooper = mHeartbeatThread.getLooper();
        mHeartbeatHandler = new HeartbeatHandler(mHeartbeatLooper);

        // The alarm is set here and cancelled in onDestroy.
        scheduleHeartbeatAlarm(true);
        // Must be registered before any poll message runs; otherwise chunks are neither delivered
        // nor acknowledged.
        TPSManager.getInstance().getConnectionManager().registerMessageListener(new MessageReceivedListener());

        // Runs as a foreground service only below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Notification notification = getForegroundNotification(NOTIFICATION_ID);
            startForeground(NOTIFICATION_ID, notification);
            super.onCreate();
        }
    }

    @Override
    protected void onRegistered(String token, PushConfig.Service service) {
        super.onRegistered(token, service);
        // Stored so getPollingParams can send it as "token".
        TPSPreference.getInstance().setToken(token);
    }

    @Override
    protected int handleExtras(Bundle extras) {
        super.handleExtras(extras);
        // Records the appKey-to-package mapping that MessageReceivedListener uses to target
        // broadcasts.
        if (extras.containsKey("packageName") && extras.containsKey("appKey")) {
            TPSPreference.getInstance().addAppInfo(extras.getString("appKey"),
                    extras.getString("packageName"));
        }

        // Keep-alive becomes a heartbeat only when connected. When not connected, every command,
        // keep-alive included, queues a poll.
        if (TPSManager.getInstance().connected()) {
            if(extras.containsKey(ACTION_EXTRA_KEY_KEEP_ALIVE)) {
                Message msg = mHeartbeatHandler.obtainMessage();
                msg.what = MSG_WHAT_HEARTBEAT;
                msg.setData(extras);
                mHeartbeatHandler.sendMessage(msg);

                // Every path returns START_STICKY, so the system restarts the service after
                // killing it.
                return START_STICKY;
            }
            PushLogger.info(TAG,
                    "Received start service command but we already connected to polling server");
            return START_STICKY;
        }

        Message msg = mPollingHandler.obtainMessage();
        msg.what = MSG_WHAT_POLLING;
        msg.setData(extras);
        mPollingHandler.sendMessage(msg);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        PushLogger.debug(TAG, "Stopped");

        try {
            release();
        } catch (Exception e) {
            PushLogger.error(TAG, e);
        }

        // Cancels the alarm after release; the same intent shape ensures it matches the one
        // scheduled.
        scheduleHeartbeatAlarm(false);
        super.onDestroy();
    }

    // TODO to decide whether to support back-off algorithm.
    private void scheduleHeartbeatAlarm(Boolean enabled) {
        Intent i = new Intent();
        i.setAction(PushManager.getConfig().getServiceAction());
        i.putExtra(ACTION_EXTRA_KEY_KEEP_ALIVE, true);

        // Request code 0 and the same action are used both times so cancel finds the alarm; Intent
        // matching ignores extras.
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (enabled) {
            // ELAPSED_REALTIME_WAKEUP wakes the device even while it sleeps.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pi);
        } else {
            alarmMgr.cancel(pi);
        }
    }

    private boolean isDuplicatedMessage(String nid) {
        // TODO It should be a unique in runtime environment
        return false;
    }

    /**
     * Pending messages are removed before the loopers quit. A handler already inside poll keeps
     * running until poll returns, because quitting only takes effect between messages.
     */
    private void release() {
        if (mPollingHandler != null) {
            mPollingHandler.removeMessages(MSG_WHAT_POLLING);
            mPollingHandler = null;
        }
        if (null != mPollingLooper)
            mPollingLooper.quit();
        if (null != mPollingThread)
            mPollingThread.quit();

        if (mHeartbeatHandler != null) {
            mHeartbeatHandler.removeMessages(MSG_WHAT_HEARTBEAT);
            mHeartbeatHandler = null;
        }
        if (null != mHeartbeatLooper)
            mHeartbeatLooper.quit();
        if (null != mHeartbeatThread)
            mHeartbeatThread.quit();

        mPollingLooper = null;
        mPollingHandler = null;

        mHeartbeatLooper = null;
        mHeartbeatHandler = null;

        mPollingThread = null;
        mHeartbeatThread = null;

        TPSManager.getInstance().stopService(0);
    }

    @Override
    protected boolean isValidAction(String action) {
        // Accepts only the configured service action.
        return StrUtils.isEqual(action, PushManager.getConfig().getServiceAction());
    }

    private Notification getForegroundNotification(int id) {
        Notification notification;
        // Notification.Builder.build exists from API 16; older versions use the empty constructor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = new Notification();
        } else {
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            notification = builder.build();
        }
        return notification;
    }
}
