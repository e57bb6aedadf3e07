package com.pelvavia.push.http;

import org.apache.http.impl.client.DefaultHttpClient;

public class HttpsClient {
    /**
     * A new client for each request; it speaks both http and https.
     */
    public static DefaultHttpClient getDefaultHttpClient() {
        return new DefaultHttpClient();
    }
}
