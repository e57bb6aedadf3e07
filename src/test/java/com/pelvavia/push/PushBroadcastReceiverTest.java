/*
 * Tests how the SDK reacts to system broadcasts, using the app, stub server, host and helpers
 * inherited from PushTestCase. A boot broadcast without a token leads to a second login. After
 * registering, a boot broadcast starts PushService, and a GEOFENCE broadcast is forwarded to the
 * app's intent service. A connectivity change sends stored failed requests again once the server
 * is back.
 */
package com.pelvavia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pelvavia.push.api.APIManager;
import com.pelvavia.push.location.PushLocation;
import com.pelvavia.push.location.PushLocationManager;
import com.pelvavia.push.location.geoFence.RoundGeoFence;
import com.pelvavia.push.tps.PushService;

import org.junit.Test;

import java.util.Date;
import java.util.concurrent.Callable;

public class PushBroadcastReceiverTest extends PushTestCase {
    @Test
    public void bootWithoutATokenRunsInitAgain() throws Exception {
        PushManager.init(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Splitting gives three parts when LOGIN occurs twice with text after the last
                // one: the login from init and the one brought by the boot broadcast.
                return server.log.toString().split("LOGIN").length == 3;
            }
        }));
    }

    @Test
    public void bootStartsTheServicesAndGeofencesGoOnToTheApp() throws Exception {
        register();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Intent geoFence = new Intent("com.pelvavia.push.action.GEOFENCE");
        geoFence.putExtra("geoFence", new RoundGeoFence().setId("f").setName("F").setOrigin(new PushLocation(1, 2, 0)));
        geoFence.putExtra("type", PushLocationManager.Event.ENTER);
        app.sendBroadcast(geoFence);
        host.step();
        boolean forwarded = false;
        for (Intent intent : host.appIntents) {
            forwarded |= intent.getAction().equals("com.pelvavia.push.action.GEOFENCE");
        }
        assertTrue(forwarded);
    }

    @Test
    public void connectivityBackResendsFailedRequests() throws Exception {
        register();
        // With the server stopped, the click report gets no answer, so forceResolve stores it; the
        // one-minute expiry keeps it from being dropped before the resend.
        server.stop();
        APIManager.getInstance().forceResolve(APIManager.API.REPORT_MESSAGE_CLICK, new Date(System.currentTimeMillis() + 60000), "offline");
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PushPreference.getInstance().getFailedRequests().size() == 1;
            }
        }));
        server.start();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(runUntil(serverLogged("nid offline")));
    }
}
