/*
 * Starts the SDK once and checks that the server recorded the device under the app key and that
 * the app was told it is registered.
 */
package com.pelvavia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import pushserver.PushServer;

public class StartTest extends PushTestCase {
    @Test
    public void initRegistersWithTheServerAndTheAppGetsTheToken() throws Exception {
        PushServer.Device device = register();
        assertNotNull(device);
        assertEquals(APP_KEY, device.appKey);
        // On a fresh host, the REGISTERED intent is the first one the app receives.
        assertEquals("com.pelvavia.push.action.REGISTERED", host.appIntents.get(0).getAction());
    }
}
