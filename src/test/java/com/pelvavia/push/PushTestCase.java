/*
 * Shared fixture for the SDK tests. Before each test it clears the SDK's static singletons, starts
 * a push server on a free port, writes manifest metadata that points the SDK at that server, and
 * creates the host that runs the SDK's components and records the intents sent to the app.
 * Subclasses put more keys into settings after setUp and before they start the SDK, and the SDK
 * sees them. The helpers runUntil, serverLogged and register are what the tests use to wait for
 * work in the background.
 */
package com.pelvavia.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.pelvavia.push.example.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import pushserver.PushServer;

/**
 * Each test gets the push server replacement on a free port, the app's settings pointing at it,
 * and the SDK's singletons as a fresh process has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestCase {
    protected static final String APP_KEY = "example-app-key";

    protected Application app;
    protected PushServer server;
    protected AndroidHost host;
    protected Bundle settings = new Bundle();

    @Before
    public void setUpSdk() throws Exception {
        // This runs first, so no SDK object left over from an earlier test carries that test's
        // config or token into this one.
        resetSdk();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port. getPort reports the chosen port, and the server
        // URL below is built from it.
        server = new PushServer(0, "stubs/sample-data.json");
        server.start();
        settings.putString(PushConfig.META_SERVICE, "tps");
        settings.putString(PushConfig.META_APP_KEY, APP_KEY);
        settings.putString(PushConfig.META_SERVER_URL, "http://127.0.0.1:" + server.getPort());
        settings.putString(PushConfig.META_APP_INTENT_SERVICE, "com.pelvavia.push.service.NotificationIntentService");
        settings.putString(PushConfig.META_SERVICE_ACTION, "com.pelvavia.push.action.PUSH_SERVICE");
        // The settings Bundle object itself becomes the app's metadata, so later puts from a test
        // land in the same object.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = settings;
        host = new AndroidHost(app);
    }

    @After
    public void tearDownSdk() throws Exception {
        server.stop();
        host.destroy();
    }

    /** Drops the SDK's singletons, as a new process of the app starts without them. */
    protected static void resetSdk() throws Exception {
        // Each row names a class and then one or more of its static fields; the PushManager row
        // clears three. If a class or field is renamed, Class.forName or getDeclaredField throws,
        // and every test fails in setUp.
        String[][] singletons = {
            {"com.pelvavia.push.PushManager", "config", "apiManager", "applicationContext"},
            {"com.pelvavia.push.PushConfig", "instance"}, {"com.pelvavia.push.PushPreference", "mInstance"},
            {"com.pelvavia.push.api.APIManager", "instance"}, {"com.pelvavia.push.tps.TPSManager", "instance"},
            {"com.pelvavia.push.tps.TPSPreference", "mInstance"}, {"com.pelvavia.push.tps.ConnectionManager", "instance"},
            {"com.pelvavia.push.tps.Connection", "instance"}, {"com.pelvavia.push.location.PushLocationManager", "instance"},
            {"com.pelvavia.push.location.geoFence.GeoFencePreference", "mInstance"},
            {"com.pelvavia.push.xiaomi.MiPushManager", "instance"}, {"com.pelvavia.push.unity.PushYunProxy", "INSTANCE"}};
        for (String[] singleton : singletons) {
            for (int i = 1; i < singleton.length; i++) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[i]);
                field.setAccessible(true);
                // The receiver is null because these fields are static.
                field.set(null, null);
            }
        }
    }

    protected boolean runUntil(Callable<Boolean> condition) throws Exception {
        // Every wait shares the limit of 20000. Some callers, register among them, ignore the
        // returned result.
        return host.runUntil(condition, 20000);
    }

    protected Callable<Boolean> serverLogged(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The search covers the log's whole string form, so text logged at any earlier
                // point in the test counts.
                return server.log.toString().contains(text);
            }
        };
    }

    /** Starts the SDK as the app does and waits for the TPS registration to reach the app. */
    protected PushServer.Device register() throws Exception {
        // Only intents sent after this point are searched. A REGISTERED intent from an earlier
        // register call in the same test therefore cannot end the wait early.
        final int before = host.appIntents.size();
        PushManager.init(app);
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = before; i < host.appIntents.size(); i++) {
                    if (host.appIntents.get(i).getAction().equals("com.pelvavia.push.action.REGISTERED")) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The device is looked up by the token the SDK stored, which ties the server's record to
        // what the app holds.
        return server.getDeviceByToken(PushPreference.getInstance().getAppToken());
    }
}
