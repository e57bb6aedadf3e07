/*
 * Reads the app's SDK settings from the meta-data of its manifest, once per process. getInstance
 * builds the single instance from the first Context it is given and keeps it, and every getter
 * then reads that one Bundle. Every setting but the location flag comes back as text through
 * getString, and the service name is matched onto the Service enum. A manifest without meta-data
 * gives an empty Bundle, so each text getter answers null and the flag answers false.
 */
package com.pelvavia.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pelvavia.push.log.PushLogger;

/**
 * The app's settings for the SDK, read once from the {@code <meta-data>} of its manifest.
 */
public final class PushConfig {
    private static final String TAG = PushLogger.getFormattedTag(PushConfig.class.getSimpleName());

    public static final String META_SERVICE = "com.pelvavia.push.SERVICE";
    public static final String META_APP_KEY = "com.pelvavia.push.APP_KEY";
    public static final String META_SERVER_URL = "com.pelvavia.push.SERVER_URL";
    public static final String META_APP_INTENT_SERVICE = "com.pelvavia.push.APP_INTENT_SERVICE";
    public static final String META_SERVICE_ACTION = "com.pelvavia.push.SERVICE_ACTION";
    public static final String META_LOCATION_ENABLE = "com.pelvavia.push.LOCATION_ENABLE";
    public static final String META_MIPUSH_APP_ID = "com.pelvavia.push.MIPUSH_APP_ID";
    public static final String META_MIPUSH_APP_KEY = "com.pelvavia.push.MIPUSH_APP_KEY";

    /**
     * The delivery channel; UNKNOWN stands for any other name, which init only logs.
     */
    public enum Service {
        MIPUSH("mipush"), TPS("tps"), UNKNOWN("unknown");

        private String name;

        private Service(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * The match ignores case, so "MiPush" selects MIPUSH; a null or unmatched name falls
         * through to UNKNOWN, since equalsIgnoreCase(null) is false.
         */
        public static Service getService(String name) {
            for (Service service : values()) {
                if (service.name.equalsIgnoreCase(name)) {
                    return service;
                }
            }
            return UNKNOWN;
        }
    }

    private static PushConfig instance = null;

    private Bundle metaData;

    private PushConfig(Context context) {
        metaData = getAppInfo(context).metaData;
        // An empty Bundle in place of a missing one keeps every getter from failing on null.
        if (metaData == null) {
            PushLogger.error(TAG, "No <meta-data> settings in the app's manifest");
            metaData = new Bundle();
        }
    }

    /**
     * Later calls ignore their Context and return the instance made from the first one.
     */
    public static synchronized PushConfig getInstance(Context context) {
        if (instance == null) {
            instance = new PushConfig(context);
        }
        return instance;
    }

    /**
     * aapt stores a number-like value as a number, so every setting is read as text.
     */
    private String getString(String key) {
        Object value = metaData.get(key);
        // A number that aapt kept as an Integer, such as an app key of 12345, comes back as
        // "12345".
        return value == null ? null : value.toString();
    }

    public Service getService() {
        return Service.getService(getString(META_SERVICE));
    }

    public String getAppKey() {
        return getString(META_APP_KEY);
    }

    public String getServerUrl() {
        return getString(META_SERVER_URL);
    }

    public String getAppIntentServicePath() {
        return getString(META_APP_INTENT_SERVICE);
    }

    public String getServiceAction() {
        return getString(META_SERVICE_ACTION);
    }

    public boolean isLocationEnable() {
        // Read with getBoolean, so a missing key, or a value stored as any other type, gives
        // false.
        return metaData.getBoolean(META_LOCATION_ENABLE, false);
    }

    public String getMiPushAppId() {
        return getString(META_MIPUSH_APP_ID);
    }

    public String getMiPushAppKey() {
        return getString(META_MIPUSH_APP_KEY);
    }

    public CharSequence getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.getApplicationLabel(getAppInfo(context));
    }

    /**
     * The app's ApplicationInfo with its meta-data.
     */
    public ApplicationInfo getAppInfo(Context context) {
        try {
            // Asks the PackageManager again on each call; if the package is not found, the
            // Context's own ApplicationInfo is used, and the constructor treats a null metaData on
            // it as no settings.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            PushLogger.error(TAG, e);
            return context.getApplicationInfo();
        }
    }
}
