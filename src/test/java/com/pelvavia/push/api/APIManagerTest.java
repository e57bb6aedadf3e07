/*
 * Calls APIManager directly after registering. The first test maps the server's answers and a dead
 * connection to response codes. The second checks that requests which fail while the server is
 * down are stored in the SDK's preferences. Each stored request is later sent once, or dropped
 * after its expiry date.
 */
package com.pelvavia.push.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvavia.push.PushTestCase;
import com.pelvavia.push.common.PushRequest;
import com.pelvavia.push.common.PushResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.Callable;

public class APIManagerTest extends PushTestCase {
    @Test
    public void answerCodes() throws Exception {
        register();
        APIManager api = APIManager.getInstance();
        PushResponse ok = api.resolve(APIManager.API.SET_ALIAS, "alice");
        assertEquals(200, ok.getCode());
        assertEquals(0, ((JSONObject) ok.getBody()).getInt("ack"));

        String missingPage = "http://127.0.0.1:" + server.getPort() + "/richmedia/missing";
        assertEquals(404, api.resolve(APIManager.API.DOWNLOAD_RICH_MEDIA, missingPage).getCode());

        server.stop();
        // With the server stopped there is no HTTP status to report, so the manager returns its
        // own network-issue code.
        assertEquals(PushResponse.REQUEST_ACK_NETWORK_ISSUE, api.resolve(APIManager.API.SET_ALIAS, "carol").getCode());
    }

    @Test
    public void failedRequestsAreKeptUntilSentOrExpired() throws Exception {
        register();
        server.stop();
        // This request expires a minute from now.
        APIManager.getInstance().forceResolve(APIManager.API.REPORT_MESSAGE_CLICK, new Date(System.currentTimeMillis() + 60000), "kept");
        Thread.sleep(5);
        // This request expires in 300 ms, before the 400 ms sleep below ends.
        APIManager.getInstance().forceResolve(APIManager.API.REPORT_MESSAGE_CLICK, new Date(System.currentTimeMillis() + 300), "expired");
        // Both failed requests must first show up as stored entries.
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return keptRequests() == 2;
            }
        }));

        Thread.sleep(400);
        server.start();
        APIManager.getInstance().resolveFailedRequests();
        // The second call must not send anything again: the count below has to stay at 1.
        APIManager.getInstance().resolveFailedRequests();
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return keptRequests() == 0;
            }
        }));
        int sent = 0;
        synchronized (server.log) {
            for (String line : server.log) {
                sent += line.endsWith("nid kept") ? 1 : 0;
            }
        }
        assertEquals(server.log.toString(), 1, sent);
        // The expired request was removed without ever being sent.
        assertTrue(server.log.toString(), !server.log.toString().contains("nid expired"));
    }

    /** Counts the kept requests in one snapshot of the store, while the background may remove them. */
    private static int keptRequests() {
        int count = 0;
        for (String key : RuntimeEnvironment.getApplication().getSharedPreferences("com.pelvavia.push.main", 0).getAll().keySet()) {
            // Only keys that PushRequest accepts as request hash codes are counted, so the store's
            // other entries are skipped.
            if (PushRequest.isValidHashCode(key)) {
                count++;
            }
        }
        return count;
    }
}
