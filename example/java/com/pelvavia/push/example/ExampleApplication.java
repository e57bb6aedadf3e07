package com.pelvavia.push.example;

import android.app.Application;

import com.pelvavia.push.PushManager;

/**
 * The host app's part: the SDK is started once, from the Application.
 */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PushManager.init(this);
    }
}
