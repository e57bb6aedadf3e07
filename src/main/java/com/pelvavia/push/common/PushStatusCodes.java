package com.pelvavia.push.common;

/**
 * Public result codes: 0 success, 1 unspecified failure, 100 location, the 1000 range geofence.
 * Callers compare against these exact values, so they must not change.
 */
public class PushStatusCodes {

    /**
     * This is value indicates that the operation was successful.
     */
    public static final int SUCCESS = 0;

    /**
     * This is value indicates that the operation failed but no specific reason could be determined.
     */
    public static final int ERROR = 1;

    /**
     * The location service of system is not available.
     * You may cannot use the geofence service on the device.
     */
    public static final int LOCATION_SERVICE_IS_NOT_AVAILABLE = 100;

    /**
     * This value indicates that the operation failed because the GeoFencing service is not available.
     */
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;

    /**
     * This value indicates that an application has registered too many Geofence objects with the Geofence API.
     */
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;

    /**
     * This value indicates that an application has associated too many PendingIntent objects.
     */
    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

    /**
     * This value indicates that an application is attempting to remove an object that does not exist.
     */
    public static final int GEOFENCE_NOT_EXIST = 1004;
}
