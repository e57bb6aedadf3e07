/*
 * Covers the TPS channel. It checks registration and the stored token; delivery by polling, with
 * an ack and an alarm-driven heartbeat; Connection's handling of a chunked reply that is cut off;
 * and logging in again after the server loses the device. Most tests go through register and the
 * server's log. The chunk test talks to Connection directly and plays the server with a
 * hand-written HTTP reply.
 */
package com.pelvavia.push.tps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.pelvavia.push.PushManager;
import com.pelvavia.push.PushPreference;
import com.pelvavia.push.PushTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import pushserver.PushServer;

public class TpsTest extends PushTestCase {
    @Test
    public void registrationStoresUserVarsAndCallsOnRegisteredOnlyForANewToken() throws Exception {
        PushServer.Device device = register();
        assertEquals(device.token, PushPreference.getInstance().getAppToken());
        PushManager.registerUserVar(Collections.singletonMap("name", "Ann"));

        // A second init with the same stored token.
        TPSManager.getInstance().init();
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return PushPreference.getInstance().getUserVars().optString("name").equals("Ann");
            }
        }));
        // One entry under this tag, although init ran twice with the same token.
        assertEquals(1, ShadowLog.getLogsForTag("Push.NotificationIntentService").size());
    }

    @Test
    public void deliveryPollsWithTheAppKeyAcksAndKeepsAlive() throws Exception {
        PushServer.Device device = register();
        assertTrue(runUntil(serverLogged("ACK from " + device.token)));
        assertTrue(server.log.toString(), server.log.toString().contains("poll token " + device.token + " appKeys " + APP_KEY));
        // Index 0 is the REGISTERED intent, and the message delivered at registration follows it.
        assertEquals("com.pelvavia.push.action.RECEIVE", host.appIntents.get(1).getAction());
        assertEquals("n-1001", host.appIntents.get(1).getStringExtra("com_pushyun_nid"));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Starts the intent behind the next scheduled alarm, as the alarm firing would, and that
        // must produce a heartbeat.
        host.start(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        assertTrue(runUntil(serverLogged("heartbeat from " + device.token)));

        // A body with non-ASCII text must reach the app unchanged.
        server.queueMessage(APP_KEY, new JSONObject().put("com_pushyun_nid", "n-9").put("body", "你好，上海"));
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "你好，上海".equals(host.appIntents.get(host.appIntents.size() - 1).getStringExtra("body"));
            }
        }));

        // An intent with an unexpected action must leave the stored token alone, even when it
        // carries token and service extras.
        Intent other = new Intent("com.other.action");
        other.setClass(app, PushService.class);
        other.putExtra("token", "forged");
        other.putExtra("service", "tps");
        host.start(other);
        assertEquals(device.token, TPSPreference.getInstance().getToken());
    }

    @Test
    public void aPollThatEndsInsideAChunkFails() throws Exception {
        ServerSocket connector = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Connection.getInstance().connect("127.0.0.1:" + connector.getLocalPort());
        Future<?> poll = Executors.newSingleThreadExecutor().submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // poll blocks until the reply ends, so it runs on another thread while this thread
                // plays the server.
                Connection.getInstance().poll("/");
                return null;
            }
        });
        Socket socket = connector.accept();
        // Reads as many bytes as a bare request line plus a blank line, so the reply is written
        // only after the request has started arriving.
        new DataInputStream(socket.getInputStream()).readFully(new byte["GET / HTTP/1.1\r\n\r\n".length()]);
        // The chunk size 40 is hexadecimal, meaning 64 bytes. Only the 9 bytes of {"ack":0} and a
        // CRLF follow before the socket closes, so the body ends inside the chunk.
        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n{\"ack\":0}\r\n".getBytes("UTF-8"));
        socket.close();
        try {
            poll.get(10, TimeUnit.SECONDS);
            fail("the poll ended without an error");
        } catch (ExecutionException e) {
            // The poll must fail with EOFException rather than return normally.
            assertTrue(e.getCause() instanceof EOFException);
        }
        connector.close();
    }

    @Test
    public void aDeviceTheServerForgotLogsInAgain() throws Exception {
        final PushServer.Device device = register();
        assertTrue(runUntil(serverLogged("ACK from " + device.token)));
        server.stop();
        // A new server on the same port does not know the device's old token.
        server = new PushServer(server.getPort(), "stubs/sample-data.json");
        server.start();
        assertTrue(runUntil(serverLogged("/connectors refused: unknown token " + device.token)));
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String token = PushPreference.getInstance().getAppToken();
                // Passes once the SDK holds a new token that the new server knows.
                return !token.equals(device.token) && server.getDeviceByToken(token) != null;
            }
        }));
    }
}
