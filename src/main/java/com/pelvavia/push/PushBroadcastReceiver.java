/*
 * Reacts to system broadcasts by restarting the push services or by passing push messages on to
 * the app. It builds an intent holding the stored token and the configured service name, which
 * PushManager.startServices reads. Boot, user unlock and package replacement restart the services.
 * A connectivity change restarts them and retries failed requests, but only when the network is
 * up. The SDK's receive and geofence actions redirect the original intent to the app's configured
 * service.
 */
package com.pelvavia.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pelvavia.push.api.APIManager;
import com.pelvavia.push.http.NetworkStatus;
import com.pelvavia.push.log.PushLogger;
import com.pelvavia.push.utils.StrUtils;

/**
 * 用于接收各种系统消息
 */
public final class PushBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = PushLogger.getFormattedTag(PushBroadcastReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        try {
            String action = receivedIntent.getAction();
            PushConfig config = PushManager.getConfig();
            // Only the token and service extras go in; startServices calls init again if either is
            // empty.
            Intent intent = new Intent();
            String token = PushPreference.getInstance().getAppToken();
            intent.putExtra("token", token);
            intent.putExtra("service", config.getService().getName());
            PushLogger.info(TAG, "Receive " + action);
            if (StrUtils.isEqual(action, Intent.ACTION_BOOT_COMPLETED) ||
                    StrUtils.isEqual(action, Intent.ACTION_USER_PRESENT) ||
                    StrUtils.isEqual(action, Intent.ACTION_PACKAGE_REPLACED)) {
                PushManager.startServices(intent, 0);
            } else if (StrUtils.isEqual(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Disconnect broadcasts arrive here too, and they change nothing.
                if (NetworkStatus.isConnected()) {
                    PushLogger.info(TAG, "Network connected");
                    PushManager.startServices(intent, 0);
                    APIManager.getInstance().resolveFailedRequests();
                }
            } else if (StrUtils.isEqual(action, "com.pelvavia.push.action.RECEIVE") ||
                    StrUtils.isEqual(action, "com.pelvavia.push.action.GEOFENCE")) {
                // 转发给 App 配置的 IntentService 处理
                Context appContext = PushManager.getApplicationContext();
                String appIntentServicePath = config.getAppIntentServicePath();

                // Setting the class makes the received intent explicit while keeping its action
                // and extras, so the app's service gets the message payload as it was sent.
                receivedIntent.setClassName(appContext,
                        appIntentServicePath);
                appContext.startService(receivedIntent);
            }
        } catch (Exception e) {
            // Failures are logged and never rethrown, for example config being null when init has
            // not run.
            PushLogger.error(TAG, e);
        }
    }
}
