package com.pelvavia.push.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;
import java.util.concurrent.Callable;

import pushserver.PushServer;

/**
 * Runs the example app under Robolectric against the push server replacement, started here on
 * 127.0.0.1:8090 (the app's SERVER_URL) with stubs/sample-data.json, until the sample message is
 * posted as a notification or 40 seconds pass; then stops both. Robolectric creates the
 * ExampleApplication from example/AndroidManifest.xml, and its onCreate starts the SDK.
 */
@RunWith(ExampleRun.ExampleAppRunner.class)
public class ExampleRun {
    /** Robolectric with the example app's manifest in place of the SDK's. */
    public static class ExampleAppRunner extends RobolectricTestRunner {
        public ExampleAppRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        /** The server runs beside the app, outside Robolectric's sandbox. */
        @Override
        public void run(RunNotifier notifier) {
            PushServer server = null;
            try {
                server = new PushServer(8090, "stubs/sample-data.json");
                server.start();
                super.run(notifier);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                if (server != null) {
                    server.stop();
                }
            }
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            properties.setProperty("android_merged_manifest", "example/AndroidManifest.xml");
            properties.setProperty("android_resource_apk", "target/example.ap_");
            return properties;
        }
    }

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost(app);
        boolean posted = host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getAllNotifications().isEmpty();
            }
        }, 40000);
        System.out.println(posted ? "[example] the sample message was posted" : "[example] no notification within 40 s");
    }
}
