package com.pelvavia.push.tps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.pelvavia.push.PushManager;
import com.pelvavia.push.PushPreference;
import com.pelvavia.push.PushTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.concurrent.Callable;

import pushserver.PushServer;

public class TpsTest extends PushTestCase {
    private Callable<Boolean> logged(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.log.toString().contains(text);
            }
        };
    }

    @Test
    public void registrationStoresUserVarsAndCallsOnRegisteredOnlyForANewToken() throws Exception {
        PushServer.Device device = register();
        assertEquals(device.token, PushPreference.getInstance().getAppToken());
        PushManager.registerUserVar(Collections.singletonMap("name", "Ann"));

        TPSManager.getInstance().init();
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return PushPreference.getInstance().getUserVars().optString("name").equals("Ann");
            }
        }));
        assertEquals(1, ShadowLog.getLogsForTag("Push.NotificationIntentService").size());
    }

    @Test
    public void deliveryPollsWithTheAppKeyAcksAndKeepsAlive() throws Exception {
        PushServer.Device device = register();
        assertTrue(runUntil(logged("ACK from " + device.token)));
        assertTrue(server.log.toString(), server.log.toString().contains("poll token " + device.token + " appKeys " + APP_KEY));
        assertEquals("com.pelvavia.push.action.RECEIVE", host.appIntents.get(1).getAction());
        assertEquals("n-1001", host.appIntents.get(1).getStringExtra("com_pushyun_nid"));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        host.start(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        assertTrue(runUntil(logged("heartbeat from " + device.token)));
    }

    @Test
    public void anUnknownTokenAtTheConnectorLogsInAgain() throws Exception {
        register();
        TPSPreference.getInstance().setToken("stale-token");
        TPSManager.getInstance().stopService(0);
        assertTrue(runUntil(logged("poll token stale-token appKeys " + APP_KEY + " -> unknown token")));
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.log.toString().split("LOGIN").length == 3;
            }
        }));
    }
}
