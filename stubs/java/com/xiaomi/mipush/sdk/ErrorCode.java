/*
 * Stand-in for Xiaomi's MiPush client SDK: result codes.
 */
package com.xiaomi.mipush.sdk;

public class ErrorCode {
    public static final long SUCCESS = 0;
}
