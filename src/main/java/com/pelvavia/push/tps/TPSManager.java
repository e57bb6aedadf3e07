/*
 * Runs the TPS push channel as a lazily created singleton service manager. init logs in through
 * APIManager and reports the login data as a TPS registration. startService points the caller's
 * intent at PushService, and stopService closes the polling connection. Server acknowledgement
 * codes become ACKCode values, and handleAckCode then returns at once, blocks the calling thread
 * for the code's delay, or, for an invalid device, closes the connection and logs in again.
 */
package com.pelvavia.push.tps;

import android.content.Context;
import android.content.Intent;

import com.pelvavia.push.PushConfig;
import com.pelvavia.push.PushManager;
import com.pelvavia.push.api.APIManager;
import com.pelvavia.push.common.PushCallback;
import com.pelvavia.push.common.PushResponse;
import com.pelvavia.push.common.ServiceManager;
import com.pelvavia.push.log.PushLogger;

import org.json.JSONObject;

public final class TPSManager extends ServiceManager {
    private static final String TAG = PushLogger.getFormattedTag(TPSManager.class.getSimpleName());

    /**
     * Maps a server acknowledgement code to a label and a delay. A delay of 0 means carry on, a
     * positive delay is a wait in seconds, and -1 means the code is handled in handleAckCode's
     * switch or not at all.
     */
    public enum ACKCode {
        SUCCESS(0, "Success", 0), NETWORK_ISSUE(-1, "Network issue", 10), INVALID_DEVICE(104, "Invalid device", -1),
        NO_AVAILABLE_CONNECTOR(301, "No available connector", 5),
        CURRENT_CONNECTOR_UNAVAILABLE(302, "Current connector unavailable", 5),
        SERVER_INNER_ERROR(500, "Server inner error", 30),
        SERVICE_UNAVAILABLE(503, "Service unavailable", 20),
        UNKNOWN(-1, "Unknown code", -1);

        private int code;
        private String tag;
        /** Sleep time in seconds before take next action */
        private int sleepTimeInSeconds;

        private ACKCode(int code, String tag, int sleepTimeInSeconds) {
            this.code = code;
            this.tag = tag;
            this.sleepTimeInSeconds = sleepTimeInSeconds;
        }

        public int getSleepTimeInSeconds() {
            return this.sleepTimeInSeconds;
        }

        /**
         * Scans the constants in declaration order and returns the first match. getACK(-1)
         * therefore yields NETWORK_ISSUE, not UNKNOWN, and any code that matches no constant falls
         * through to UNKNOWN.
         */
        static ACKCode getACK(int code) {
            for (ACKCode ack: ACKCode.values()) {
                if (ack.code == code) {
                    return ack;
                }
            }

            return UNKNOWN;
        }

        @Override
        public String toString() {
            return String.format("{ code: %d, tag: %s, sleepTime: %d }", code, tag, sleepTimeInSeconds);
        }
    }

    private static TPSManager instance = null;

    /* Model and Managers */
    private TPSPreference tpsPreference = new TPSPreference();
    ConnectionManager connectionManager = ConnectionManager.getInstance();

    private TPSManager() {
    }

    public static synchronized TPSManager getInstance() {
        if (instance == null) {
            instance = new TPSManager();
        }
        return instance;
    }

    @Override
    public void init() {
        // The login result arrives through the callback, so registration is reported later and not
        // before init returns.
        APIManager.getInstance().resolve(APIManager.API.LOGIN, new PushCallback<PushResponse>() {
            @Override
            public void onResult(PushResponse response) {

                // Only a successful acknowledgement is reported, and its body is treated as a
                // JSONObject. Any other response code is dropped without a log entry.
                if (response.getCode() == PushResponse.REQUEST_ACK_SUCCESS) {
                    JSONObject loginData = (JSONObject) response.getBody();
                    notifyRegistered(loginData, PushConfig.Service.TPS);
                }
            }
        });
    }

    @Override
    public void startService(Intent intent,int startId) {
        Context context = PushManager.getApplicationContext();
        // Reuses the caller's intent, so its existing extras reach PushService along with the
        // configured action, the app key and this application's package name.
        intent.setClass(context, PushService.class);
        intent.setAction(pushConfig.getServiceAction());
        intent.putExtra("appKey", pushConfig.getAppKey());
        intent.putExtra("packageName", context.getPackageName());
        context.startService(intent);
    }

    @Override
    public void stopService(int mode) {
        // Just close the connection
        connectionManager.closePollingConnection();
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    boolean connected() {
        return connectionManager.isConnected();
    }

    void handleAckCode(ACKCode ack) {
        try {
            PushLogger.warn(TAG, "Handle ack " + ack.toString());
            int sleepTime = ack.getSleepTimeInSeconds();
            // Success, just return
            if (sleepTime == 0) {
                return;
            }

            // Blocks the calling thread, so it must not be called on the main thread. For example,
            // SERVER_INNER_ERROR has a delay of 30, giving Thread.sleep(30000).
            if (sleepTime > 0) {
                Thread.sleep(sleepTime * 1000);
                return;
            }

            // Reached only for negative delays. INVALID_DEVICE restarts the login, while UNKNOWN
            // and any other negative code do nothing.
            switch (ack) {
            case INVALID_DEVICE:
                connectionManager.closePollingConnection();
                // Login again
                init();
                break;
            default:
                break;
            }

        } catch (Exception e) {
            // Any failure, including an interrupted sleep, is logged and swallowed here, so
            // callers never receive an exception.
            PushLogger.error(TAG, e);
        }
    }
}
