/*
 * Keeps the push SDK's persistent values in a preference store named by getName, using
 * BasePreference's get, set and remove. These values are the app version, token, device id, user
 * variables, last notification id and failed requests. Failed requests share that store with the
 * named entries, each one keyed by its request hash. getFailedRequests finds them by scanning
 * every key, and one lazily created instance is shared by all callers.
 */
package com.pelvavia.push;

import com.pelvavia.push.common.BasePreference;
import com.pelvavia.push.common.PushRequest;
import com.pelvavia.push.log.PushLogger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushPreference extends BasePreference {
    private static final String TAG = PushLogger.getFormattedTag(PushPreference.class.getSimpleName());

    private static PushPreference mInstance = null;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public synchronized static PushPreference getInstance() {
        if (null == mInstance) {
            mInstance = new PushPreference();
        }
        return mInstance;
    }

    @Override
    protected String getName() {
        return "com.pelvavia.push.main";
    }

    public String getAppVersion() {
        return get("appVersion").toString();
    }

    public void setAppVersion(String newAppVersion) {
        set("appVersion", newAppVersion);
    }

    public String getAppToken() {
        // The receiver puts this value into the intent extras, and startServices checks whether it
        // is empty.
        return get("token").toString();
    }

    public void setAppToken(String token) {
        set("token", token);
    }

    public String getUdid() {
        return get("udid").toString();
    }

    public void setUdid(String udid) {
        set("udid", udid);
    }

    public JSONObject getUserVars() throws JSONException {
        // A null default makes a missing entry detectable, so callers get an empty object instead.
        Object userVars = get("userVars", null);
        if (userVars == null) {
            return new JSONObject();
        }

        // The value is the JSON text written by setUserVars; malformed text throws JSONException
        // to the caller.
        return new JSONObject(userVars.toString());
    }

    public void setUserVars(JSONObject userVars) {
        set("userVars", userVars.toString());
    }

    public void setLastNotificationNid(String nid) {
        set("messageNid", nid);
    }

    public String getLastNotificationNid() {
        return get("messageNid").toString();
    }

    public Set<PushRequest> getFailedRequests(){
        Map<String, ?>  allData = db.getAll();
        Set<String> keys = allData.keySet();
        Set<PushRequest> failedRequest = new HashSet<>();
        for (String hash : keys) {
            // Only keys that this check accepts count as failed requests, because the named
            // entries live in the same map.
            if(PushRequest.isValidHashCode(hash)) {
                // The cast relies on values under accepted keys being the PushRequest objects
                // stored by addFailedRequest.
                failedRequest.add((PushRequest)get(hash));
            }
        }
        return failedRequest;
    }

    public void addFailedRequest(PushRequest request){
        // A request whose hash matches one already stored replaces that entry instead of adding a
        // duplicate.
        String key = request.getHash();
        set(key, request);
    }

    public void removeFailedRequest(PushRequest request){
        // Removal only works if getHash returns the same key it returned when the request was
        // added.
        remove(request.getHash());
    }
}
