/*
 * Extends the notification intent service so that delivered messages and registration ids also
 * reach Unity through PushYunProxy.
 */
package com.pelvavia.push.unity;

import com.pelvavia.push.PushConfig;
import com.pelvavia.push.log.PushLogger;
import com.pelvavia.push.service.NotificationIntentService;

import java.util.HashMap;

import org.json.JSONObject;

public class UnityNotificationHandService extends NotificationIntentService {
    private static final String TAG = PushLogger
            .getFormattedTag(UnityNotificationHandService.class
                    .getSimpleName());

    @Override
    protected void onMessageDelivered(HashMap<String, String> msgMap) {
        // The base notification handling runs only while the ring flag is on. The message is
        // forwarded to Unity in either case.
        if(PushYunProxy.instance().getNotificationRing()){
            super.onMessageDelivered(msgMap);
        }

        PushLogger.debug(TAG, "UnityNotificationHandService Notification "+msgMap.toString());

        try{
            // The message map is turned into a JSON object whose keys and values are the map's
            // strings. Any failure is logged and does not stop delivery.
            PushYunProxy.instance().onPushReceiveEvent(new JSONObject(msgMap).toString());
        } catch (Exception e) {
            PushLogger.error(TAG,"UnityNotificationHandService Error ",e);
        }
    }

    @Override
    protected void onRegistered(String regId, PushConfig.Service service) {
        // Base registration handling runs first, and then the id is passed on. Before a Unity
        // listener exists, the proxy holds the id.
        super.onRegistered(regId, service);

        PushLogger.debug(TAG,"UnityNotificationHandService Register with service "+service
                + "***** onRegistered *****" + regId);
        try {
            PushYunProxy.instance().onPushYunRegistered(regId);
        } catch (Exception e) {
            PushLogger.error(TAG,"UnityNotificationHandService onRegistered:"+regId,e);
        }
    }
}
