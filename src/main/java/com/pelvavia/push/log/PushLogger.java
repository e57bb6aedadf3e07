/*
 * Wraps android.util.Log with one method for each level and passes tag, message and throwable
 * through unchanged; getFormattedTag puts "Push." before a class name, so every SDK entry shares
 * that prefix.
 */
package com.pelvavia.push.log;

import android.util.Log;

/**
 * The SDK's log: every entry goes to android.util.Log under a tag made by getFormattedTag.
 */
public final class PushLogger {
    private static final String TAG_PREFIX = "Push.";

    public static String getFormattedTag(String name) {
        return TAG_PREFIX + name;
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, Throwable e) {
        Log.w(tag, e);
    }

    public static void warn(String tag, String message, Throwable e) {
        Log.w(tag, message, e);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, Throwable e) {
        // With no message given, the throwable's toString serves as the message, and its stack
        // trace is logged as well.
        Log.e(tag, e.toString(), e);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
