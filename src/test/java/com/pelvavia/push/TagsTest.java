/*
 * Exercises the tag, alias and user-variable calls, checking each time the device record the
 * server holds afterwards. The first round uses the blocking calls, which return the response; the
 * second uses the background calls, which hand the response to a callback.
 */
package com.pelvavia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvavia.push.common.PushCallback;
import com.pelvavia.push.common.PushResponse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import pushserver.PushServer;

public class TagsTest extends PushTestCase {
    @Test
    public void eachCallChangesTheDevicesStateAtTheServer() throws Exception {
        PushManager.init(app);
        // init has been called but registration has not finished. The server does not know the
        // device's token yet, and it refuses the call.
        PushManager.registerTag("early");
        assertTrue(server.log.toString().contains("/tags/add refused: unknown token"));
        // register calls init a second time and then waits for the token.
        PushServer.Device device = register();
        assertEquals(200, PushManager.registerTag("a").getCode());
        PushManager.registerTags(Arrays.asList("b", "c", "x"));
        PushManager.unregisterTag("a");
        PushManager.unregisterTags(Arrays.asList("b"));
        PushManager.setAlias("alice");
        PushManager.registerUserVar(Collections.singletonMap("name", "Ann"));
        // Trace: a is added, then b, c and x. Removing a and then b leaves c and x.
        assertEquals(Arrays.asList("c", "x"), device.tags);
        assertEquals("alice", device.alias);
        assertEquals("Ann", device.userVars.getString("name"));

        final List<PushResponse> results = new ArrayList<PushResponse>();
        PushCallback<PushResponse> callback = new PushCallback<PushResponse>() {
            @Override
            public void onResult(PushResponse result) {
                results.add(result);
            }
        };
        PushManager.registerTagInBackground("d", callback);
        PushManager.registerTagsInBackground(Arrays.asList("e"), callback);
        PushManager.unregisterTagInBackground("c", callback);
        PushManager.unregisterTagsInBackground(Arrays.asList("x"), callback);
        PushManager.setAliasInBackground("bob", callback);
        PushManager.registerUserVarInBackground(Collections.singletonMap("name", "Bo"), callback);
        // Waits until all six callbacks have reported.
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() == 6;
            }
        });
        for (PushResponse result : results) {
            assertEquals(200, result.getCode());
        }
        // The background calls are not ordered, so the tags are sorted before the comparison.
        // Adding d and e and removing c and x leaves d and e.
        Collections.sort(device.tags);
        assertEquals(Arrays.asList("d", "e"), device.tags);
        assertEquals("bob", device.alias);
        assertEquals("Bo", device.userVars.getString("name"));
    }
}
