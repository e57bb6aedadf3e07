/*
 * An HTTP request that can be serialized and is stamped with its creation time in milliseconds,
 * which gives it a string key; it also carries an optional expiry time.
 */
package com.pelvavia.push.common;

import com.pelvavia.push.http.BaseRequest;
import com.pelvavia.push.utils.StrUtils;

import java.io.Serializable;
import java.util.Date;

public class PushRequest extends BaseRequest implements Serializable {
    private static final transient String PREFIX = "FailedRequest:";

    private long createTime = 0;
    private long expirationTime = 0;

    public PushRequest(String method, String url) {
        super(method, url);

        // Both constructors set this, so getHash stays fixed for the life of an instance.
        createTime = new Date().getTime();
    }

    public PushRequest(String method, String url, Object object) {
        super(method, url, object);

        createTime = new Date().getTime();
    }

    public static boolean isValidHashCode(String hash) {
        return hash.contains(PREFIX);
    }

    public String getHash() {
        // Example: a createTime of 5000 gives "FailedRequest:5000"; isValidHashCode accepts any
        // string that contains that prefix.
        return String.format("%s%d", PREFIX, createTime);
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public String toString() {
        Date createDate = new Date(createTime);
        String expirationDate = null;
        // An expiration time of 0 means unset and prints as null.
        if (expirationTime > 0) {
            expirationDate = StrUtils.getTimeStringISO8601(new Date(expirationTime));
        }

        return String.format("%s %s %s",
                StrUtils.getTimeStringISO8601(createDate),
                expirationDate,
                super.toString());
    }
}
