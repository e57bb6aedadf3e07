/*
 * Result of a push request: a numeric code, a message and an optional JSON body, passed between
 * components as a Parcelable. It is built as a plain success, from an explicit code and message,
 * or from a server reply whose ack field becomes the code. setBody and the parcel constructor both
 * parse the body text again with JSONTokener.
 */
package com.pelvavia.push.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvavia.push.log.PushLogger;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PushResponse implements Parcelable {
    private static final String TAG = PushLogger.getFormattedTag(PushResponse.class.getSimpleName());

    public static final int REQUEST_ACK_SUCCESS = 200;
    public static final int REQUEST_ACK_FAIL = -1;
    public static final int REQUEST_ACK_NETWORK_ISSUE = -2;
    public static final int REQUEST_ACK_UNKNOWN  = -3;

    private int code = 0;
    private String message;
    private Object body;

    public PushResponse() {
        code = REQUEST_ACK_SUCCESS;
        message = "OK";
    }

    public PushResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public PushResponse(JSONObject responseFromServer) {
        try {
            // The ack is kept as sent. An ack of 0 gets the message OK without reading the reply's
            // message. A missing ack is logged and leaves code at 0 and message null.
            code = responseFromServer.getInt("ack");
            if (code != 0) {
                message = responseFromServer.getString("message");
            } else {
                message = "OK";
            }
        } catch (Exception e) {
            PushLogger.error(TAG, e);
        }

    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        try {
            // Example: the text {"a":1} becomes a JSONObject; text that does not parse, or a null
            // body, is logged and the argument is stored as passed.
            body = new JSONTokener(body.toString()).nextValue();
        } catch (Exception e) {
            PushLogger.error(TAG, e);
        }
        this.body = body;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);

        // The body travels as its JSON text and the parcel constructor parses it again, so the
        // write order here must match the read order there.
        dest.writeString(body == null ? null : body.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private PushResponse(Parcel in) {
        setCode(in.readInt());
        setMessage(in.readString());

        String bodyString = in.readString();
        try {
            body = new JSONTokener(bodyString).nextValue();
        } catch (Exception e) {
            PushLogger.error(TAG, e);
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public PushResponse createFromParcel(Parcel in) {
            return new PushResponse(in);
        }

        @Override
        public PushResponse[] newArray(int size) {
            return new PushResponse[size];
        }
    };
}
