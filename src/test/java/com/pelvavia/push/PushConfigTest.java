/*
 * Checks how the SDK reads its settings from the app's manifest metadata: one test reads the
 * values back from PushConfig, and the other starts the SDK with a channel name it does not
 * recognise.
 */
package com.pelvavia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PushConfigTest extends PushTestCase {
    @Test
    public void readsTheManifestSettings() {
        // The base class has already set the service to "tps". Keys put here replace or add to
        // that setup before the SDK reads it.
        settings.putString(PushConfig.META_SERVICE, "MiPush");
        settings.putInt(PushConfig.META_MIPUSH_APP_ID, 28823037);
        settings.putBoolean(PushConfig.META_LOCATION_ENABLE, true);
        PushConfig config = PushConfig.getInstance(app);
        assertEquals(PushConfig.Service.MIPUSH, config.getService());
        // The app id goes in as an int and comes back as its decimal string.
        assertEquals("28823037", config.getMiPushAppId());
        assertEquals(APP_KEY, config.getAppKey());
        assertTrue(config.isLocationEnable());
    }

    @Test
    public void anUnknownChannelIsOnlyLogged() throws Exception {
        settings.putString(PushConfig.META_SERVICE, "gcm");
        PushManager.init(app);
        host.step();
        assertEquals(PushConfig.Service.UNKNOWN, PushManager.getConfig().getService());
        assertFalse(PushManager.getConfig().isLocationEnable());
        Thread.sleep(500);
        // Half a second later the server's log must hold exactly one entry.
        assertTrue(server.log.toString(), server.log.size() == 1);
    }
}
