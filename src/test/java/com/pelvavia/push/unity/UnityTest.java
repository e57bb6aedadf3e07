/*
 * Runs the SDK with the Unity notification service and checks what reaches UnityPlayer's recorded
 * messages. Nothing is sent before a listener name is set; setting it delivers the held
 * notification and the token. After setNotificationRing(false), a new message reaches Unity
 * without a new notification being posted. The proxy's tag calls change the server's record.
 */
package com.pelvavia.push.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.pelvavia.push.PushConfig;
import com.pelvavia.push.PushTestCase;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.Callable;

import pushserver.PushServer;

public class UnityTest extends PushTestCase {
    private int posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    @Test
    public void messagesAndTheTokenReachUnityOnceItListens() throws Exception {
        // sentMessages is static and keeps entries from earlier tests, so it is emptied first.
        UnityPlayer.sentMessages.clear();
        settings.putString(PushConfig.META_APP_INTENT_SERVICE, UnityNotificationHandService.class.getName());
        PushServer.Device device = register();
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return posted() == 1;
            }
        }));
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        PushYunProxy.instance().setListenerName("Listener");
        // Setting the listener sends the held notification first and the registration second.
        assertEquals(2, UnityPlayer.sentMessages.size());
        assertTrue(UnityPlayer.sentMessages.get(0), UnityPlayer.sentMessages.get(0).startsWith("Listener.onPushNotificationsReceived({"));
        assertTrue(UnityPlayer.sentMessages.get(0).contains("\"com_pushyun_nid\":\"n-1001\""));
        assertEquals("Listener.onPushRegistered(" + device.token + ")", UnityPlayer.sentMessages.get(1));

        PushYunProxy.instance().setNotificationRing(false);
        server.queueMessage(APP_KEY, new JSONObject().put("com_pushyun_nid", "n-2").put("body", "quiet"));
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UnityPlayer.sentMessages.size() == 3;
            }
        }));
        // With the ring off, the message reached Unity but no new notification was posted.
        assertEquals(1, posted());

        PushYunProxy.instance().registerTag("unity");
        // Tag calls through the proxy have changed the server's device record by the time they
        // return.
        assertEquals(Collections.singletonList("unity"), device.tags);
        PushYunProxy.instance().unRegisterTag("unity");
        assertTrue(device.tags.isEmpty());
    }
}
