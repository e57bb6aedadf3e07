/*
 * Holds one location fix as a Serializable object, so it can travel as an intent extra, and offers
 * a static haversine distance on a sphere of the mean Earth radius.
 */
package com.pelvavia.push.location;

import java.io.Serializable;

/**
 * A location fix: longitude and latitude in degrees, time in milliseconds.
 */
public class PushLocation implements Serializable {
    private static final long serialVersionUID = 0L;
    private static final double EARTH_RADIUS_IN_METRES = 6371000;

    private double longitude;
    private double latitude;
    private long time;

    public PushLocation(double longitude, double latitude, long time) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.time = time;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public long getTime() {
        return time;
    }

    /**
     * Great-circle distance in metres (haversine).
     */
    public static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Example: two points on one meridian, 1 degree of latitude apart, give a = sin²(0.5°), so
        // the distance is 6371000 × 0.017453, about 111195 metres.
        return 2 * EARTH_RADIUS_IN_METRES * Math.asin(Math.sqrt(a));
    }
}
