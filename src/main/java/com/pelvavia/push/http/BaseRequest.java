/*
 * An Apache HttpClient request whose method, URL, JSON params and basic-auth credentials are plain
 * fields, so the request can be serialized; the transport is assembled only when execute runs.
 * execute sets the URI, headers, body and auth, sends the request through HttpsClient's default
 * client and wraps the reply in a BaseResponse. After an IOException it returns null instead.
 */
package com.pelvavia.push.http;

import com.pelvavia.push.log.PushLogger;
import com.pelvavia.push.utils.StrUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class BaseRequest extends HttpEntityEnclosingRequestBase implements Serializable {
    private static final transient String TAG = PushLogger.getFormattedTag(BaseRequest.class.getSimpleName());
    /**
     * Transient, so a deserialized request has no client until execute assigns one.
     */
    transient DefaultHttpClient httpClient;
    protected String method;
    protected String params;
    protected String url;
    protected String username;
    protected String password;

    public BaseRequest(String method, String url) {
        try {
            this.method = method;
            this.url = url;
        } catch (Exception e) {
            PushLogger.error(TAG, e);
        }
    }

    public BaseRequest(String method, String url, Object object) {

        try {
            this.method = method;
            this.url = url;
            if (object != null) {
                this.params = object.toString();
            }
        } catch (Exception e) {
            PushLogger.error(TAG, e);
        }
    }

    public void setAuth(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Overrides the HttpClient method so that the stored string, such as POST, is the method sent.
     */
    public String getMethod() {
        return this.method;
    }

    public String toString() {
        // Only execute sets the URI, so before that call this prints null for it.
        return getMethod() + " " + getURI() +  " " + params;
    }

    public BaseResponse execute() {
        BaseResponse response = null;
        try {

            // The URI is built again from url on every call; URI.create throws
            // IllegalArgumentException for a malformed url, and that exception reaches the caller.
            setURI(URI.create(this.url));

            httpClient = HttpsClient.getDefaultHttpClient();

            setHeader("Content-Type", "application/json");
            if (this.method.equals("POST") && this.params != null) {
                // A POST sends params as a UTF-8 JSON body; one without params sends none.
                StringEntity entity = new StringEntity(this.params, "UTF-8");
                entity.setContentType(new BasicHeader("Content-Type", "application/json"));

                setEntity(entity);
            }

            // Both must be non-empty: a username with an empty password sends no Authorization
            // header.
            if (!StrUtils.isEmpty(this.username) && !StrUtils.isEmpty(this.password)) {
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(this.username,
                        this.password);
                setHeader(BasicScheme.authenticate(credentials, "UTF-8", false));
            }

            PushLogger.info(TAG, this.toString());

            response = new BaseResponse(this.httpClient.execute(this));
        } catch (IOException e) {
            PushLogger.error(TAG, e.getMessage() + "\n IOException when executing request. Do you have permission to access the internet?");
        }

        return response;
    }
}
