/*
 * Connects the app to MiPush. init registers with the configured MiPush app id and key, then
 * routes the MiPush SDK's log output into PushLogger. start and stop do nothing here because the
 * MiPush SDK runs its own service. Messages and command results come back through
 * MiMessageReceiver.
 */
package com.pelvavia.push.xiaomi;

import android.content.Intent;

import com.pelvavia.push.common.ServiceManager;
import com.pelvavia.push.log.PushLogger;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MiPushManager extends ServiceManager {

    private static final String TAG = PushLogger.getFormattedTag(MiPushManager.class.getSimpleName());

    public static MiPushManager instance = null;

    public static synchronized MiPushManager getInstance() {
        if (instance == null) {
            instance = new MiPushManager();
        }
        return instance;
    }

    @Override
    public void init() {
        PushLogger.info(TAG, "Device is MIUI ROM and config right, start MiPush service");
        // Uses applicationContext and pushConfig from ServiceManager, so both must be set before
        // init runs.
        MiPushClient.registerPush(applicationContext, pushConfig.getMiPushAppId(), pushConfig.getMiPushAppKey());
        // Entries from the SDK that carry a Throwable are logged at warn level, and the rest at
        // debug. Tags are ignored.
        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag(String tag) {
            }

            @Override
            public void log(String content, Throwable t) {
                PushLogger.warn(TAG, content, t);
            }

            @Override
            public void log(String content) {
                PushLogger.debug(TAG, content);
            }
        };
        Logger.setLogger(applicationContext, newLogger);
    }

    @Override
    public void startService(Intent intent, int mode) {
        // Do nothing here
    }
    @Override
    public void stopService(int mode) {
        //Do nothing here
    }
}
