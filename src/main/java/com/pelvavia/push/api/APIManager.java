/*
 * Turns each SDK call into an HTTP request for the push server and sends it, either at once on the
 * caller's thread or in a cached thread pool, with the answer posted to the main looper.
 * createRequest builds a JSON POST to the configured server URL plus the call's path, and adds the
 * token from setToken to every call but LOGIN. DOWNLOAD_RICH_MEDIA is a plain GET of the URL in
 * its first parameter instead. send maps a missing answer to REQUEST_ACK_NETWORK_ISSUE.
 * forceResolve stores only requests that end with that code, and resolveFailedRequests resends
 * them on its own single thread.
 */
package com.pelvavia.push.api;

import android.os.Handler;
import android.os.Looper;

import com.pelvavia.push.PushConfig;
import com.pelvavia.push.PushManager;
import com.pelvavia.push.PushPreference;
import com.pelvavia.push.common.PushCallback;
import com.pelvavia.push.common.PushRequest;
import com.pelvavia.push.common.PushResponse;
import com.pelvavia.push.http.BaseResponse;
import com.pelvavia.push.location.PushLocation;
import com.pelvavia.push.log.PushLogger;
import com.pelvavia.push.utils.StrUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the SDK's calls to the push server. Every call but LOGIN and DOWNLOAD_RICH_MEDIA carries
 * the token that setToken gave.
 */
public final class APIManager {
    private static final String TAG = PushLogger.getFormattedTag(APIManager.class.getSimpleName());

    /**
     * Each value carries the path appended to the server URL; DOWNLOAD_RICH_MEDIA has none because
     * its full URL arrives as a parameter.
     */
    public enum API {
        LOGIN("/login"), EDIT_USER_VAR("/userVars"), ADD_TAG("/tags/add"), DELETE_TAG("/tags/delete"),
        SET_ALIAS("/alias"), REPORT_MESSAGE_CLICK("/reports/click"), GET_TRIGGER("/triggers"),
        REPORT_EVENT("/reports/event"), DOWNLOAD_RICH_MEDIA(null), SELECT_CONNECTOR("/connectors");

        private String path;

        private API(String path) {
            this.path = path;
        }
    }

    private static APIManager instance = null;

    /**
     * Read whenever a request is built; before setToken runs it is null, and JSONObject.put with a
     * null value removes the key, so such a request has no token field.
     */
    private String token;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** One resend at a time, so that none reads or sends a kept request that another removes. */
    private final ExecutorService failedRequestsExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private APIManager() {
    }

    public static synchronized APIManager getInstance() {
        if (instance == null) {
            instance = new APIManager();
        }
        return instance;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Sends at once, on the calling thread.
     */
    public PushResponse resolve(API api, Object... params) {
        return send(createRequest(api, params));
    }

    public void resolve(API api, PushCallback<PushResponse> callback) {
        resolve(api, null, callback);
    }

    /**
     * Sends in the background and hands the response to callback on the main thread.
     */
    public void resolve(final API api, final Object param, final PushCallback<PushResponse> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // This is the varargs overload with param as its one argument, so a null param
                // reaches createRequest as an array holding one null, not an empty array; for
                // LOGIN that gives params.length 1 and a null regId.
                final PushResponse response = resolve(api, param);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(response);
                    }
                });
            }
        });
    }

    /**
     * Sends in the background; a request that gets no answer is kept in PushPreference until
     * resolveFailedRequests sends it or the expiry passes.
     */
    public void forceResolve(API api, Date expiry, Object... params) {
        final PushRequest request = createRequest(api, params);
        // expiry must not be null; its time is stored on the request and compared with the clock
        // later, when resolveFailedRequests runs.
        request.setExpirationTime(expiry.getTime());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only a missing answer causes the request to be kept; an answer with any HTTP
                // status, an error status included, is not retried.
                if (send(request).getCode() == PushResponse.REQUEST_ACK_NETWORK_ISSUE) {
                    PushPreference.getInstance().addFailedRequest(request);
                }
            }
        });
    }

    /**
     * Sends the kept requests again in the background; those sent and those expired are dropped.
     */
    public void resolveFailedRequests() {
        failedRequestsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                PushPreference preference = PushPreference.getInstance();
                for (PushRequest request : preference.getFailedRequests()) {
                    // A request whose expiration time is 0 or less is never dropped as expired, so
                    // it stays until a send gets an answer.
                    if (request.getExpirationTime() > 0 && request.getExpirationTime() < new Date().getTime()) {
                        PushLogger.info(TAG, "Drop expired " + request);
                        preference.removeFailedRequest(request);
                    } else if (send(request).getCode() != PushResponse.REQUEST_ACK_NETWORK_ISSUE) {
                        preference.removeFailedRequest(request);
                    }
                }
            }
        });
    }

    private PushResponse send(PushRequest request) {
        BaseResponse baseResponse = request.execute();
        // A null from execute becomes the network-issue code, which is the only code that
        // forceResolve keeps and resolveFailedRequests retries.
        if (baseResponse == null) {
            return new PushResponse(PushResponse.REQUEST_ACK_NETWORK_ISSUE, "Network issue");
        }
        PushResponse response = new PushResponse(baseResponse.getStatusCode(), baseResponse.getBody());
        if (baseResponse.getStatusCode() == PushResponse.REQUEST_ACK_SUCCESS) {
            response.setBody(baseResponse.getBody());
        }
        return response;
    }

    private PushRequest createRequest(API api, Object... params) {
        if (api == API.DOWNLOAD_RICH_MEDIA) {
            // params[0] is the URL itself, taken with toString; this request sends no body and no
            // token.
            return new PushRequest("GET", params[0].toString());
        }
        PushConfig config = PushManager.getConfig();
        JSONObject body = new JSONObject();
        try {
            switch (api) {
            case LOGIN:
                body.put("appKey", config.getAppKey());
                body.put("udid", getUdid());
                body.put("service", config.getService().getName());
                // putOpt skips a null value, so a login without a registration id sends no regId
                // field.
                body.putOpt("regId", params.length > 0 ? params[0] : null);
                break;
            case EDIT_USER_VAR:
                body.put("userVars", new JSONObject((Map<?, ?>) params[0]));
                break;
            case ADD_TAG:
            case DELETE_TAG:
                // A Collection becomes a JSON array as it stands, and any other value is wrapped
                // in a one-element array, so "vip" is sent as ["vip"].
                body.put("tags", params[0] instanceof Collection
                        ? new JSONArray((Collection<?>) params[0]) : new JSONArray().put(params[0]));
                break;
            case SET_ALIAS:
                body.put("alias", params[0]);
                break;
            case REPORT_MESSAGE_CLICK:
                body.put("nid", params[0]);
                break;
            case REPORT_EVENT:
                // params must hold at least four values, and the fourth must be a PushLocation;
                // its time is sent as ISO 8601 text.
                PushLocation location = (PushLocation) params[3];
                body.put("triggerId", params[0]);
                body.put("geoFenceId", params[1]);
                body.put("event", params[2]);
                body.put("location", new JSONObject().put("lng", location.getLongitude())
                        .put("lat", location.getLatitude())
                        .put("at", StrUtils.getTimeStringISO8601(new Date(location.getTime()))));
                break;
            case SELECT_CONNECTOR:
                body.put("appKeys", params[0]);
                body.put("unavailable", params[1]);
                break;
            default:
                break;
            }
            if (api != API.LOGIN) {
                body.put("token", token);
            }
        } catch (JSONException e) {
            PushLogger.error(TAG, e);
        }
        return new PushRequest("POST", config.getServerUrl() + api.path, body);
    }

    /**
     * The device id is made once and kept in PushPreference.
     */
    private synchronized String getUdid() {
        // Because the method is synchronized, two first calls can't each create and store a
        // different id.
        PushPreference preference = PushPreference.getInstance();
        if (StrUtils.isEmpty(preference.getUdid())) {
            preference.setUdid(UUID.randomUUID().toString());
        }
        return preference.getUdid();
    }
}
