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
        assertTrue(runUntil(serverLogged("ACK from " + device.token)));
        assertTrue(server.log.toString(), server.log.toString().contains("poll token " + device.token + " appKeys " + APP_KEY));
        assertEquals("com.pelvavia.push.action.RECEIVE", host.appIntents.get(1).getAction());
        assertEquals("n-1001", host.appIntents.get(1).getStringExtra("com_pushyun_nid"));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        host.start(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        assertTrue(runUntil(serverLogged("heartbeat from " + device.token)));
    }

    @Test
    public void aDeviceTheServerForgotLogsInAgain() throws Exception {
        final PushServer.Device device = register();
        assertTrue(runUntil(serverLogged("ACK from " + device.token)));
        server.stop();
        server = new PushServer(server.getPort(), "stubs/sample-data.json");
        server.start();
        assertTrue(runUntil(serverLogged("/connectors refused: unknown token " + device.token)));
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String token = PushPreference.getInstance().getAppToken();
                return !token.equals(device.token) && server.getDeviceByToken(token) != null;
            }
        }));
    }
}
