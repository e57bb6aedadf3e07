/*
 * Bridges push events to a Unity scene by calling UnitySendMessage on the object named by
 * setListenerName. Until that name is set, the latest push event and the latest registration token
 * are each held in one field, overwriting any earlier value. setListenerName sends them and then
 * clears them. Constructing a proxy makes it the shared instance that instance() returns.
 */
package com.pelvavia.push.unity;

import android.content.Context;

import com.pelvavia.push.PushManager;
import com.pelvavia.push.log.PushLogger;
import com.unity3d.player.UnityPlayer;

public class PushYunProxy {
    private static final String TAG = PushLogger.getFormattedTag(PushYunProxy.class.getSimpleName());

    String listenerName;
    Context context;
    static PushYunProxy INSTANCE = null;
    String pushEventString = null;
    private boolean mRing = true;
    private String mToken = null;
    private String mGeoLocationString = "";
    public PushYunProxy() {
         // Each new proxy replaces the static instance, so the most recently constructed one
         // receives callbacks.
         INSTANCE = this;
    }

    public static PushYunProxy instance() {
        if (INSTANCE == null)
            INSTANCE = new PushYunProxy();
        return INSTANCE;
    }

    public boolean getNotificationRing() {
        return this.mRing;
    }

    public void setNotificationRing(boolean v) {
        this.mRing = v;
    }

    public void setContext(Context ctx) {
        this.context = ctx;
    }

    public void setListenerName(String value) {
        listenerName = value;

        // Sends anything that arrived before Unity was ready, then clears it so it is not sent
        // twice.
        if (pushEventString != null) {
            UnityPlayer.UnitySendMessage(listenerName, "onPushNotificationsReceived", pushEventString);
            pushEventString = null;
        }
        if (mToken != null) {
            UnityPlayer.UnitySendMessage(listenerName, "onPushRegistered", mToken);
            mToken = null;
        }
    }

    public void onPushReceiveEvent(String pushEvent) {
        //first handle the case of not being ready to process received push events.
        if (listenerName == null) {
            // Holds only one pending event. A second event before the listener is set overwrites
            // the first.
            pushEventString = pushEvent;
            return;
        }
        UnityPlayer.UnitySendMessage(listenerName, "onPushNotificationsReceived", pushEvent);
    }

    public void onPushYunRegistered(String token) {
        if (listenerName == null) {
            // Likewise keeps only the latest token until setListenerName sends it.
            mToken = token;
            return;
        }
        UnityPlayer.UnitySendMessage(listenerName, "onPushRegistered", token);
    }

    public void onLocationReceived(String jsonString){
        // The location string is only stored and logged here. Nothing is sent to Unity.
        mGeoLocationString=jsonString;
        PushLogger.info(TAG, "PushProxy get location:"+mGeoLocationString);
    }

    public void registerTag(String tag) {
        PushManager.registerTag(tag);
    }

    public void unRegisterTag(String tag) {
        PushManager.unregisterTag(tag);
    }
}
