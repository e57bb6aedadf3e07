/*
 * Feeds messages to the SDK, either as a RECEIVE broadcast or queued at the server, and inspects
 * the notifications recorded by Robolectric's NotificationManager. postedText builds a wait
 * condition that matches a notification's main text, so a test can wait for one message among
 * those already posted.
 */
package com.pelvavia.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelvavia.push.PushManager;
import com.pelvavia.push.PushTestCase;
import com.pelvavia.push.tps.TPSManager;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class NotificationTest extends PushTestCase {
    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Callable<Boolean> postedText(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Notification notification : posted()) {
                    if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Test
    public void aReceivedMessageIsPostedWithItsStyleAndTapActions() throws Exception {
        register();
        // Waits for the message delivered at registration, so the newest notification later is the
        // one from the broadcast.
        assertTrue(runUntil(postedText("Hello guest, welcome to Shanghai")));
        Intent message = new Intent("com.pelvavia.push.action.RECEIVE");
        message.putExtra("com_pushyun_nid", "n-7");
        message.putExtra("body", "Hi %%name%%");
        // The %%name%% placeholder in body is filled from the td JSON, giving "Hi Bo".
        message.putExtra("td", "{\"name\":\"Bo\"}");
        message.putExtra("ts", "11");
        message.putExtra("tc", "2:example.com");
        message.putExtra("tr", "see http://127.0.0.1/page");
        app.sendBroadcast(message);
        assertTrue(runUntil(postedText("Hi Bo")));

        Notification notification = posted().get(posted().size() - 1);
        assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The tap intent carries the tc code and parameter, split at the colon, plus the URL found
        // inside the tr text.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.pelvavia.push.action.FEEDBACK", tap.getAction());
        assertEquals(2, tap.getIntExtra("operation-hit-message", 0));
        assertEquals("example.com", tap.getStringExtra("operation-hit-message-param"));
        assertEquals("http://127.0.0.1/page", tap.getStringExtra("push-rich-media"));

        int count = posted().size();
        // The same message is sent again, now marked silent.
        message.putExtra("com_pushyun_silence", "1");
        app.sendBroadcast(message);
        // Gives the broadcast a chance to be handled before the count is compared.
        host.step();
        assertEquals(count, posted().size());
    }

    @Test
    public void storedUserVarsReplacePlaceholdersOverTheMessagesOwn() throws Exception {
        register();
        PushManager.registerUserVar(Collections.singletonMap("name", "Ann"));
        TPSManager.getInstance().init();
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.appIntents.size() >= 3;
            }
        });
        // name comes from the stored user vars (Ann), which win over the message's "guest". city
        // is stored nowhere, so it comes from td, giving "Hello Ann in Lyon".
        server.queueMessage(APP_KEY, new JSONObject().put("com_pushyun_nid", "n-8")
                .put("body", "Hello %%name%% in %%city%%").put("td", "{\"name\":\"guest\",\"city\":\"Lyon\"}"));
        assertTrue(runUntil(postedText("Hello Ann in Lyon")));
    }
}
