/*
 * Registers one listener with the system LocationManager for the best enabled provider, asking for
 * updates at most every minute or 50 metres, delivered on the main looper. Each fix is wrapped in
 * a PushLocation and sent to the app's intent service as a LOCATION intent, then passed to the
 * GeoFenceManager for trigger detection. Each service start asks the GeoFenceManager to sync its
 * data, and stopping the service removes the listener again.
 */
package com.pelvavia.push.location;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelvavia.push.common.ServiceManager;
import com.pelvavia.push.location.geoFence.GeoFenceManager;
import com.pelvavia.push.log.PushLogger;

/**
 * Listens to the system's location fixes, hands each to the app's intent service and to the
 * geofences, and syncs the geofence triggers once the token is known.
 */
public final class PushLocationManager extends ServiceManager {
    private static final String TAG = PushLogger.getFormattedTag(PushLocationManager.class.getSimpleName());

    private static final long MIN_TIME_IN_MILLIS = 60 * 1000;
    private static final float MIN_DISTANCE_IN_METRES = 50;

    /**
     * A trigger's event; the name is the trigger's "event" text.
     */
    public enum Event {
        ENTER("enter"), LEAVE("leave"), BOTH("both");

        private String name;

        private Event(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * An unknown or null name returns null.
         */
        public static Event getType(String name) {
            for (Event event : values()) {
                // The match is case-sensitive and uses the stored name, so "Enter" gives null.
                if (event.name.equals(name)) {
                    return event;
                }
            }
            return null;
        }
    }

    private static PushLocationManager instance = null;

    private GeoFenceManager geoFenceManager = new GeoFenceManager();

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            PushLocation pushLocation = new PushLocation(location.getLongitude(),
                    location.getLatitude(), location.getTime());
            Intent intent = new Intent("com.pelvavia.push.action.LOCATION");
            // setClassName with a Context names the service inside this app's package, using the
            // class path from the config.
            intent.setClassName(applicationContext, pushConfig.getAppIntentServicePath());
            intent.putExtra("location", pushLocation);
            applicationContext.startService(intent);
            // The app's service is started first, and geofence detection then runs in the same
            // main-looper callback.
            geoFenceManager.detectTrigger(pushLocation);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private PushLocationManager() {
    }

    public static synchronized PushLocationManager getInstance() {
        if (instance == null) {
            instance = new PushLocationManager();
        }
        return instance;
    }

    @Override
    public void init() {
        try {
            LocationManager locationManager = getLocationManager();
            // With an empty Criteria and only enabled providers, getBestProvider can return null
            // when none is enabled; any exception from that or from requesting updates, such as a
            // missing location permission, is only logged.
            String provider = locationManager.getBestProvider(new Criteria(), true);
            locationManager.requestLocationUpdates(provider, MIN_TIME_IN_MILLIS,
                    MIN_DISTANCE_IN_METRES, locationListener, Looper.getMainLooper());
        } catch (Exception e) {
            PushLogger.error(TAG, e);
        }
    }

    @Override
    public void startService(Intent intent, int startId) {
        // Each start asks for a fresh sync whatever the intent holds; startId is not used.
        geoFenceManager.syncData();
    }

    @Override
    public void stopService(int startId) {
        getLocationManager().removeUpdates(locationListener);
    }

    private LocationManager getLocationManager() {
        return (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
    }
}
