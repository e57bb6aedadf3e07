/*
 * Reads an Apache HttpClient response once, into its status code and its body decoded as UTF-8; an
 * answer with no entity keeps the empty string as its body, not null.
 */
package com.pelvavia.push.http;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * The status and the body text of an HTTP answer.
 */
public class BaseResponse {
    private int statusCode;
    private String body = "";

    public BaseResponse(HttpResponse response) throws IOException {
        statusCode = response.getStatusLine().getStatusCode();
        if (response.getEntity() != null) {
            body = EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
