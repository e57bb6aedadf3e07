/*
 * Stand-in for Xiaomi's MiPush client SDK: the logger interface it writes to.
 */
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
