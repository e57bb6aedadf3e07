/*
 * Base for a push service that is started but never bound. Each start command holds a partial wake
 * lock while it checks the intent: a non-empty action that the subclass's isValidAction accepts,
 * and extras, must all be present before handleExtras sees the bundle. handleExtras takes a new
 * registration token from the token and service extras, skipping an empty token or the one already
 * held. onRegistered stores the token here and in APIManager. The wake lock is created once and
 * released in finally, whatever the outcome.
 */
package com.pelvavia.push.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import com.pelvavia.push.PushConfig;
import com.pelvavia.push.api.APIManager;
import com.pelvavia.push.log.PushLogger;
import com.pelvavia.push.utils.StrUtils;

public abstract class BaseService extends Service {
    private static final String TAG = PushLogger.getFormattedTag(BaseService.class.getSimpleName());

    protected String token;
    private PowerManager.WakeLock mWakeLock;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returned only when an exception is thrown before handleExtras answers; each early exit
        // and handleExtras itself return START_STICKY.
        int ret = Service.START_STICKY_COMPATIBILITY;
        try {
            int pid = android.os.Process.myPid();
            PushLogger.debug(TAG, "Started pid: " + pid);
            acquireWakeLock();

            if (intent == null) {
                return Service.START_STICKY;
            }

            String action = intent.getAction();
            if (StrUtils.isEmpty(action) || !isValidAction(action)) {
                return Service.START_STICKY;
            }

            Bundle extras = intent.getExtras();
            if (null == extras) {
                return Service.START_STICKY;
            }

            ret = handleExtras(extras);
        } catch (Exception ex) {
            PushLogger.error(TAG, ex);
        } finally {
            releaseWakeLock();
        }

        return ret;
    }

    protected boolean isValidAction(String action) {
        return true;
    }

    protected int handleExtras(Bundle extras) {
        PushLogger.debug(TAG, String.format("Get data %s", StrUtils.toString(extras)));

        if (extras.containsKey("token") && extras.containsKey("service")) {
            String token = extras.getString("token");
            String service = extras.getString("service");
            if (StrUtils.isEmpty(token)) {
                return Service.START_STICKY;
            }

            if (token.equals(this.token)) {
                return Service.START_STICKY;
            }

            // Example: with "abc" held, an incoming "abc" stops above, while an incoming "xyz"
            // reaches here and replaces it.
            onRegistered(token, PushConfig.Service.getService(service));
        }
        return Service.START_STICKY;
    }

    protected void onRegistered(String token, PushConfig.Service service) {
        PushLogger.info(TAG, String.format("Registered %s %s", token, service.getName()));
        this.token = token;
        APIManager.getInstance().setToken(token);
    }

    private void acquireWakeLock() {
        try {
            if (null == mWakeLock) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "Push Service");
            }
            // Android wake locks count references by default, so each start command pairs this
            // acquire with one release in releaseWakeLock; no timeout is set.
            mWakeLock.acquire();
        } catch (Exception ex) {
            PushLogger.error(TAG, ex);
        }
    }

    private void releaseWakeLock() {
        try {
            if (null != mWakeLock && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        } catch (Exception ex) {
            PushLogger.error(TAG, ex);
        }
    }
}
