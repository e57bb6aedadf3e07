/*
 * Drives a MiPush setup from start to finish with fields inherited from PushTestCase (settings,
 * app, server, host, runUntil). Initialising with the "mipush" service must pass the configured
 * app id and key to MiPushClient.registerPush. A successful "register" result must log in with the
 * reg id and store a token. Received messages then reach the host app as intents. The receiver
 * callbacks are called directly, since the stubbed SDK delivers nothing.
 */
package com.pelvavia.push.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvavia.push.PushConfig;
import com.pelvavia.push.PushManager;
import com.pelvavia.push.PushPreference;
import com.pelvavia.push.PushTestCase;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class MiPushTest extends PushTestCase {
    @Test
    public void registersLogsInWithTheRegIdAndRelaysMessages() throws Exception {
        settings.putString(PushConfig.META_SERVICE, "mipush");
        settings.putString(PushConfig.META_MIPUSH_APP_ID, "2882303761517");
        settings.putString(PushConfig.META_MIPUSH_APP_KEY, "5601234");
        PushManager.init(app);
        assertEquals("2882303761517", MiPushClient.registeredAppId);
        assertEquals("5601234", MiPushClient.registeredAppKey);

        MiMessageReceiver receiver = new MiMessageReceiver();
        // The reg id "reg-1" travels as the first command argument, with a success result code.
        receiver.onCommandResult(app, new MiPushCommandMessage("register", Arrays.asList("reg-1"), ErrorCode.SUCCESS, null));
        // The login is not finished when the callback returns, so the test waits until a non-empty
        // token is stored.
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !PushPreference.getInstance().getAppToken().isEmpty();
            }
        }));
        assertTrue(server.log.toString(), server.log.toString().contains(" mipush reg-1 -> token"));
        assertEquals("mipush", host.appIntents.get(0).getStringExtra("service"));

        // Pass-through 1 is expected to arrive as a RECEIVE intent whose body is the description.
        // Pass-through 0 is expected as a FEEDBACK intent plus a click report naming its nid.
        receiver.onReceiveMessage(app, new MiPushMessage("{\"com_pushyun_nid\":\"m-1\"}", "Hi", 1));
        receiver.onReceiveMessage(app, new MiPushMessage("{\"com_pushyun_nid\":\"m-2\"}", "Hi", 0));
        host.step();
        assertEquals("com.pelvavia.push.action.RECEIVE", host.appIntents.get(1).getAction());
        assertEquals("Hi", host.appIntents.get(1).getStringExtra("body"));
        assertEquals("com.pelvavia.push.action.FEEDBACK", host.appIntents.get(2).getAction());
        assertTrue(server.log.toString(), server.log.toString().contains("nid m-2"));
    }
}
