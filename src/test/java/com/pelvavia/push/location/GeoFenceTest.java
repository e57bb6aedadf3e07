/*
 * Drives location and geofence handling with simulated GPS fixes, with location enabled in the
 * metadata. Each registration makes the SDK sync its fences, and the test treats the "Add trigger"
 * log lines as the sign that the sync is done. Partway through, the SDK is restarted while the
 * host and its recorded intents stay. The restarted SDK must not report a fence already entered,
 * and its later leave and enter events must reach both the app and the server.
 */
package com.pelvavia.push.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.pelvavia.push.PushConfig;
import com.pelvavia.push.PushTestCase;
import com.pelvavia.push.location.geoFence.PushGeoFence;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class GeoFenceTest extends PushTestCase {
    private long time = System.currentTimeMillis();

    private void walkTo(double lng, double lat) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lng);
        location.setLatitude(lat);
        // Each fix is one hour after the one before.
        location.setTime(time += 3600000);
        // The same moment in nanoseconds, so both timestamps move forward together.
        location.setElapsedRealtimeNanos(time * 1000000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Lets the host deliver the fix before the caller looks at the app's intents.
        host.step();
    }

    private void registerAndSync(final int triggersAdded) throws Exception {
        register();
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int added = 0;
                // ShadowLog is not cleared between the two registrations in one test, so
                // triggersAdded is a running total: 2 after the first sync and 4 after the second.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Push.GeoFenceManager")) {
                    added += item.msg.startsWith("Add trigger") ? 1 : 0;
                }
                return added == triggersAdded;
            }
        }));
    }

    /** The app's GEOFENCE intents as "event fence". */
    private List<String> geoFenceEvents() {
        List<String> events = new ArrayList<String>();
        for (Intent intent : host.appIntents) {
            if (intent.getAction().equals("com.pelvavia.push.action.GEOFENCE")) {
                events.add(((PushLocationManager.Event) intent.getSerializableExtra("type")).getName() + " "
                        + ((PushGeoFence) intent.getSerializableExtra("geoFence")).getId());
            }
        }
        return events;
    }

    @Test
    public void fixesReachTheAppAndFencesFireTheirTriggersEvents() throws Exception {
        settings.putBoolean(PushConfig.META_LOCATION_ENABLE, true);
        registerAndSync(2);
        walkTo(121.4737, 31.2304);
        PushLocation fix = null;
        // Keeps the last LOCATION intent.
        for (Intent intent : host.appIntents) {
            if (intent.getAction().equals("com.pelvavia.push.action.LOCATION")) {
                fix = (PushLocation) intent.getSerializableExtra("location");
            }
        }
        assertEquals(31.2304, fix.getLatitude(), 1e-9);
        assertEquals("[enter fence-1]", geoFenceEvents().toString());

        // Stops location updates and drops the singletons, as a new process would start.
        PushLocationManager.getInstance().stopService(0);
        resetSdk();
        registerAndSync(4);
        walkTo(121.4740, 31.2305);
        // Still one event: after the restart, a fix inside fence-1 does not report entering it
        // again.
        assertEquals("[enter fence-1]", geoFenceEvents().toString());

        walkTo(121.4903, 31.2400);
        walkTo(121.5500, 31.3000);
        assertEquals("[enter fence-1, leave fence-1, enter fence-2]", geoFenceEvents().toString());
        assertTrue(runUntil(serverLogged("REPORT_EVENT")));
        Thread.sleep(500);
        // split gives one more piece than there are matches when text follows the last match. A
        // result of 4 therefore means three REPORT_EVENT entries, one for each event the app saw.
        assertEquals(server.log.toString(), 4, server.log.toString().split("REPORT_EVENT").length);
        assertTrue(server.log.toString(), server.log.toString().contains("leave trigger trigger-1 fence fence-1"));
    }
}
