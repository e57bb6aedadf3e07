/*
 * Stand-in for Xiaomi's MiPush client SDK: takes the logger that MiPush writes to, and logs
 * that it got it.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    public static void setLogger(Context context, LoggerInterface logger) {
        logger.log("MiPush stand-in: logger set");
    }
}
