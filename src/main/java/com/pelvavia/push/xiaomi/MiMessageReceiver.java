/*
 * Receives MiPush callbacks. onReceiveMessage turns each message into an intent for the app's
 * configured intent service. A message whose passthrough flag is 0 is sent with the feedback
 * action and its nid instead of the receive action. onCommandResult logs every command result. A
 * successful register also logs in with the MiPush registration id and reports the login data to
 * MiPushManager as a MIPUSH registration.
 */
package com.pelvavia.push.xiaomi;

import android.content.Context;
import android.content.Intent;

import com.pelvavia.push.PushConfig;
import com.pelvavia.push.PushManager;
import com.pelvavia.push.api.APIManager;
import com.pelvavia.push.common.PushCallback;
import com.pelvavia.push.common.PushResponse;
import com.pelvavia.push.log.PushLogger;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class MiMessageReceiver extends PushMessageReceiver {
    private static final String TAG = PushLogger.getFormattedTag(MiMessageReceiver.class.getSimpleName());
    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        PushLogger.debug(TAG, "onReceiveMessage is called. " + message.toString());

        try {
            // The message content must be a JSON object. Otherwise the constructor throws, the
            // catch logs the error, and no intent is sent.
            JSONObject extras = new JSONObject(message.getContent());
            String action = "com.pelvavia.push.action.RECEIVE";
            Intent intent = new Intent();
            intent.setAction(action);
            intent.putExtra("body", message.getDescription());
            for (Iterator<String> ite = extras.keys(); ite.hasNext();) {
                String key = ite.next();
                // Each top-level content key becomes a string extra. Keys that match "body" or
                // "notification_passthrough" are overwritten by the puts around this loop.
                intent.putExtra(key, extras.getString(key));
            }
            intent.putExtra("notification_passthrough",
                    message.getPassThrough());
            // passthrough = 0, send feedback
            if (message.getPassThrough() == 0) {
                // getString throws when the nid key is missing, so no intent is sent for such a
                // message.
                String nid = extras.getString("com_pushyun_nid");
                action = "com.pelvavia.push.action.FEEDBACK";
                intent.setAction(action);
                intent.putExtra("com_pushyun_nid", nid);
            }

            Context appContext = PushManager.getApplicationContext();
            PushConfig config = PushManager.getConfig();
            // The target class comes from the push configuration and is started with the
            // application context, not the receiver's context.
            intent.setClassName(appContext, config.getAppIntentServicePath());
            appContext.startService(intent);
        } catch (Exception e) {
            PushLogger.error(TAG, "onReceiveMessage from MiPush", e);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        PushLogger.debug(TAG, "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        String log = "";
        if ("register".equals(command)) {
            log = getLogString("register", message);
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                // On a successful register the first command argument is the registration id used
                // for login.
                String regId = message.getCommandArguments().get(0);
                APIManager.getInstance().resolve(APIManager.API.LOGIN, regId, new PushCallback<PushResponse>() {
                    @Override
                    public void onResult(PushResponse response) {
                        // The callback casts the body to JSONObject and reports it for any
                        // response code.
                        JSONObject loginData = (JSONObject) response.getBody();
                        MiPushManager.getInstance().notifyRegistered(loginData, PushConfig.Service.MIPUSH);
                    }
                });
            }
        } else if ("set-alias".equals(command)) {
            log = getLogString("set alias", message);
        } else if ("unset-alias".equals(command)) {
            log = getLogString("unset alias", message);
        } else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) {
            log = getLogString("subscribe topic", message);
        } else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
            log = getLogString("unsubscribe topic", message);
        } else if ("accept-time".equals(command)) {
            log = getLogString("accept time", message);
        } else {
            log = getLogString("unknown", message);
        }

        PushLogger.info(TAG, log);
    }

    private String getLogString(String operation, MiPushCommandMessage message) {
        String log = "";
        List<String> params = message.getCommandArguments();
        // A null argument list, or one that is too short, yields null, which prints as "null" in
        // the log text.
        String param1 = params != null && params.size() > 0 ? params.get(0) : null;
        String param2 = params != null && params.size() > 1 ? params.get(1) : null;
        if (message.getResultCode() == ErrorCode.SUCCESS) {
            log = operation + " success with param:" + param1 + " ," + param2;
        } else {
            log = operation + "failed with param:" + param1
                    + " ," + param2 + ". code:" + message.getResultCode() + ",reason:" + message.getReason();
        }
        return log;
    }
}
