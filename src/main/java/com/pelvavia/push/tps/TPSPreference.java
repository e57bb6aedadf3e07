/*
 * Keeps TPS state in the preference store named by getName: the device token, a registry of app
 * ids each mapped to a package name, the message nid value and the last known location. Lists are
 * saved as JSON array strings and parsed again on each read. A missing list reads as an empty
 * array.
 */
package com.pelvavia.push.tps;

import android.location.Location;

import com.pelvavia.push.common.BasePreference;
import com.pelvavia.push.log.PushLogger;
import com.pelvavia.push.utils.StrUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TPSPreference extends BasePreference {

    private static final String TAG = PushLogger.getFormattedTag(TPSPreference.class.getSimpleName());
    private static TPSPreference mInstance = null;

    public static synchronized TPSPreference getInstance() {
        if (null == mInstance) {
            mInstance = new TPSPreference();
        }
        return mInstance;
    }

    @Override
    protected String getName() {
        // This name is handed to BasePreference, and every key below is stored under it.
        return "com.pelvavia.push.tps";
    }

    String getPackageName(String appId) {
        return get(appId).toString();
    }

    void addAppInfo(String appId, String packageName) {
        // addAppId runs before the package name is written because it rejects an appId that
        // already has a non-empty package name. Running them in the other order would never append
        // a new id.
        addAppId(appId);
        set(appId, packageName);
    }

    String getToken() {
        return get("token").toString();
    }

    void setToken(String token) {
        set("token", token);
    }

    JSONArray getAppIds() throws JSONException {
        // The list is stored as a JSON string, so an absent value yields a fresh empty array
        // instead of null.
        Object array = get("appIds", null);
        if (array == null) {
            return new JSONArray();
        }

        return new JSONArray(array.toString());
    }

    boolean addAppId(String appId) {
        try {
            // An appId that already has a package name is not appended again, which keeps the list
            // free of duplicates. Any exception returns false and leaves the list unchanged.
            if (!StrUtils.isEmpty(this.getPackageName(appId))) {
                return false;
            }

            // The read, append and write steps are not atomic. Two concurrent calls can each read
            // the same list and lose one id.
            JSONArray array = this.getAppIds();
            array.put(appId);
            set("appIds", array.toString());
            return true;
        } catch (Exception e) {
            PushLogger.error(TAG, e);
            return false;
        }
    }

    void updateMsgNids(String nid) {
        set("nid", nid);
    }

    String getMsgNids() {
        // Falls back to "&" when no nid has been stored.
        return get("nid", "&").toString();
    }

    void updateLocations(Location location) {
        try {
            // Each call replaces the stored list with a single entry {lng, lat, at}, where "at" is
            // the current time as an ISO 8601 string. Earlier locations are not kept.
            JSONArray array = new JSONArray();
            JSONObject locationJson = new JSONObject();
            locationJson.put("lng", location.getLongitude());
            locationJson.put("lat", location.getLatitude());
            locationJson.put("at", StrUtils.getTimeStringISO8601(new Date()));
            array.put(locationJson);
            set("location", array.toString());
        } catch (Exception e) {
            PushLogger.error(TAG, e);
        }
    }

    JSONArray getLocations() throws JSONException {
        Object array = get("location", null);
        if (array == null) {
            return new JSONArray();
        }

        return new JSONArray(array.toString());
    }
}
