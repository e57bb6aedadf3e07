package com.pelvavia.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvavia.push.api.APIManager;
import com.pelvavia.push.common.PushCallback;
import com.pelvavia.push.common.PushResponse;
import com.pelvavia.push.location.PushLocationManager;
import com.pelvavia.push.log.PushLogger;
import com.pelvavia.push.tps.TPSManager;
import com.pelvavia.push.utils.StrUtils;
import com.pelvavia.push.xiaomi.MiPushManager;

import java.util.List;
import java.util.Map;

/**
 * App 集成该 Push 推送系统时，使用该类方法来获取相关信息。 在大多数情况下，它是入口类。
 *
 */
public final class PushManager {
    private static final String TAG = PushLogger.getFormattedTag(PushManager.class.getSimpleName());
    /**
     * Static state, set by init. startServices gives apiManager the token once a non-empty one is
     * present; calls before that are sent without it.
     */
    private static PushConfig config;
    private static APIManager apiManager;
    private static Context applicationContext = null;

    /**
     * 获取 Push 的相关配置
     */
    public static PushConfig getConfig() {
        return PushManager.config;
    }

    /**
     * 初始化推送系统
     * 在 {@link android.app.Application} 的 onCreate 中调用此方法一次, 以便在应用中使用当前推送系统。
     */
    public static void init(Context context) {
        PushLogger.info(TAG, "Init");

        // Set first because PushConfig.getInstance on the next line reads it back through
        // getApplicationContext().
        setApplicationContext(context.getApplicationContext());
        PushManager.config = PushConfig.getInstance(getApplicationContext());
        apiManager = APIManager.getInstance();

        PushConfig.Service service = PushManager.config.getService();
        // Only MIPUSH and TPS have an init step. Any other value is just logged, and init carries
        // on to the location check.
        switch (service) {
        case MIPUSH:
            MiPushManager.getInstance().init(); // 初始化 mipush 服务
            break;
        case TPS:
            TPSManager.getInstance().init();  // 初始化 TPS 服务
            break;
        default:
            PushLogger.error(TAG, "Incorrect configuration");
            break;
        }
        // The location service is initialised only when enabled in config, and startServices
        // applies the same check.
        if (PushManager.config.isLocationEnable()) {
            PushLocationManager.getInstance().init();  // 初始化 定位服务
        }
    }

    /**
     * 启动 SDK 所有服务
     */
    public static void startServices(Intent data, int startId) {
        // Expects the "token" and "service" extras that PushBroadcastReceiver puts on its intent.
        Bundle bundle = data.getExtras();
        String token = bundle.getString("token");
        String service = bundle.getString("service");

        // Both values must be non-empty. Otherwise nothing is started, and init runs again with
        // the stored application context.
        if (!StrUtils.isEmpty(token) && !StrUtils.isEmpty(service)) {
            PushLogger.info(TAG, "Start all services");

            apiManager =APIManager.getInstance();
            apiManager.setToken(token);

            // Only TPS has a start step here. MIPUSH and other values fall through to default and
            // do nothing.
            PushConfig.Service ownService = PushConfig.Service.getService(service);
            switch (ownService) {
            case TPS:
                TPSManager.getInstance().startService(data, startId);  // 启动 TPS 服务
                break;

            default:
                break;
            }
            if (PushManager.config.isLocationEnable()) {
                PushLocationManager.getInstance().startService(data, startId);  // 启动定位服务
            }
        } else {
            PushLogger.warn(TAG, "Start services need token and service");
            // Uses the stored applicationContext, so init must already have run once for this call
            // to have a context.
            init(applicationContext); // 重启所有服务
        }
    }

    /**
     * 注册用户自定义信息
     *
     * @param varData
     *            用户自定义键值对
     */
    public static PushResponse registerUserVar(Map<String, String> varData) {
        // Synchronous form. The response is returned to the caller, while the InBackground
        // variants hand it to the callback instead.
        return apiManager.resolve(APIManager.API.EDIT_USER_VAR, varData);
    }

    /**
     * 注册标签
     *
     * @param name
     *            标签名
     */
    public static PushResponse registerTag(String name) {
        return apiManager.resolve(APIManager.API.ADD_TAG, name);
    }

    /**
     * 批量注册标签
     *
     * @param names
     *            标签名集合
     */
    public static PushResponse registerTags(List<String> names) {
        // The single and list forms both use ADD_TAG; resolve takes either a String or a List.
        return apiManager.resolve(APIManager.API.ADD_TAG, names);
    }

    /**
     * 删除标签，对应于 {@code registerTag}
     *
     * @param name
     *            标签名
     */
    public static PushResponse unregisterTag(String name) {
        return apiManager.resolve(APIManager.API.DELETE_TAG, name);
    }

    /**
     * 批量删除标签
     *
     * @param names
     *            标签名集合
     */
    public static PushResponse unregisterTags(List<String> names) {
        // Same DELETE_TAG call as unregisterTag, passed a list of names.
        return apiManager.resolve(APIManager.API.DELETE_TAG, names);
    }

    /**
     * 异步注册用户自定义信息，对应于 {@code registerUserVar}
     *
     * @param varData
     *            用户自定义键值对
     */
    public static void registerUserVarInBackground(Map<String, String> varData,
            PushCallback<PushResponse> callBack) {
        apiManager.resolve(APIManager.API.EDIT_USER_VAR, varData, callBack);
    }

    /**
     *
     * 异步注册标签，对应于 {@code registerTag}
     *
     * @param name
     *            标签名
     */
    public static void registerTagInBackground(String name, PushCallback<PushResponse> callBack) {
        apiManager.resolve(APIManager.API.ADD_TAG, name, callBack);
    }

    /**
     * 异步批量注册标签，对应于 {@code registerTagInBackground}
     *
     * @param names
     *            标签名集合
     */
    public static void registerTagsInBackground(List<String> names, PushCallback<PushResponse> callBack) {
        apiManager.resolve(APIManager.API.ADD_TAG, names, callBack);
    }

    /**
     * 异步 删除标签，对应于 {@code registerTagInBackground}
     *
     * @param name
     *            标签名
     */
    public static void unregisterTagInBackground(String name, PushCallback<PushResponse> callBack) {
        apiManager.resolve(APIManager.API.DELETE_TAG, name, callBack);
    }

    /**
     * 异步批量删除标签，对应于 {@code registerTagsInBackground}
     *
     * @param names
     *            标签名集合
     */
    public static void unregisterTagsInBackground(List<String> names, PushCallback<PushResponse> callBack) {
        apiManager.resolve(APIManager.API.DELETE_TAG, names, callBack);
    }

    /**
     * 注册别名
     *
     * @param alias
     *            别名
     */
    public static PushResponse setAlias(String alias) {
        return apiManager.resolve(APIManager.API.SET_ALIAS, alias);
    }

    /**
     * 异步注册别名，对应于 {@code setAlias}
     *
     * @param alias
     *            别名
     */
    public static void setAliasInBackground(String alias, PushCallback<PushResponse> callBack) {
        apiManager.resolve(APIManager.API.SET_ALIAS, alias, callBack);
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }
}
