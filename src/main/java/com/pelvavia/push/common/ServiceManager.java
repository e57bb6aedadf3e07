/*
 * Base for a push-provider manager that takes the application context and push config from
 * PushManager when it is constructed, so PushManager must be set up first. notifyRegistered sends
 * the registration JSON and the service name to the app's configured intent service as an explicit
 * REGISTERED start intent.
 */
package com.pelvavia.push.common;

import android.content.Context;
import android.content.Intent;

import com.pelvavia.push.PushConfig;
import com.pelvavia.push.PushManager;

import org.json.JSONObject;

public abstract class ServiceManager {
    protected Context applicationContext = null;
    protected PushConfig pushConfig = null;

    protected ServiceManager() {
        applicationContext = PushManager.getApplicationContext();
        pushConfig = PushManager.getConfig();
    }

    public abstract void init();

    public void notifyRegistered(JSONObject loginData, PushConfig.Service service) {
        Intent intent = new Intent("com.pelvavia.push.action.REGISTERED");
        intent.putExtra("registration", loginData.toString());
        intent.putExtra("service", service.getName());
        intent.setClassName(applicationContext, pushConfig.getAppIntentServicePath());
        applicationContext.startService(intent);
    }

    public abstract void stopService(int startId);
    public abstract void startService(Intent intent, int startId);
}
