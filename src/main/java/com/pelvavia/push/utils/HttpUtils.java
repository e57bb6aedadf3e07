/*
 * Builds key=value query strings joined by '&', with values appended as given. generateQuery
 * follows a JSONObject's key iteration order, and getParamsString follows a TreeMap's sorted key
 * order.
 */
package com.pelvavia.push.utils;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    public static String generateQuery(JSONObject jsonObj) throws JSONException {
        String param = "";
        String tmp="";
        // getString throws JSONException for a missing key and turns non-string values into text.
        for (Iterator<String> it = jsonObj.keys(); it.hasNext();) {
            tmp = it.next();
                param += tmp + "=" + jsonObj.getString(tmp) + "&";
        }

        // Remove the last '&'
        int maxloop = param.length() - 1;
        // Clamps the cut point for empty input. With no keys, length 0 gives -1, then 0, so "" is
        // returned. With {"a":"1","b":"2"}, "a=1&b=2&" has length 8, so the cut at 7 gives
        // "a=1&b=2".
        if (maxloop <= 0) {
            maxloop = 0;
        }
        return param.substring(0, maxloop);
    }

    public static String getParamsString(TreeMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // TreeMap iterates in ascending key order, so {b=2, a=1} becomes "a=1&b=2".
        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            sb.append(key + "=" + params.get(key) + "&");
        }
        // Remove the last '&'
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
}
