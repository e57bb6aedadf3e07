/*
 * Stand-in for Xiaomi's MiPush client SDK, which no registry here serves: it records the
 * registration it is given, and registers nothing.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";

    /** The app id and key of the last registerPush, for a run to see. */
    public static String registeredAppId;
    public static String registeredAppKey;

    public static void registerPush(Context context, String appId, String appKey) {
        registeredAppId = appId;
        registeredAppKey = appKey;
        System.out.println("MiPush stand-in: registerPush " + appId + " " + appKey);
    }
}
