/*
 * Turns each delivered push message into an Android notification and sends its tap back to this
 * service. getNotification reads the ts code for sound, vibration and clearability.
 * getPendingIntent packs the message id, the tc operation and a checked tr URL into a FEEDBACK
 * intent aimed at the runtime class of this service, so CoreMsgIntentService.handleFeedBack
 * handles the tap. The other callbacks only log.
 */
package com.pelvavia.push.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.pelvavia.push.PushConfig;
import com.pelvavia.push.PushManager;
import com.pelvavia.push.location.PushLocation;
import com.pelvavia.push.location.PushLocationManager;
import com.pelvavia.push.location.geoFence.PushGeoFence;
import com.pelvavia.push.log.PushLogger;
import com.pelvavia.push.utils.StrUtils;

import java.util.HashMap;

/**
 * {@link CoreMsgIntentService} for auto generate notificaitons.
 */
public class NotificationIntentService extends CoreMsgIntentService {

	private static final String TAG = PushLogger.getFormattedTag(NotificationIntentService.class.getSimpleName());

	/**
	 * Holds the last built notification, or null if building threw. It is set even when
	 * silentNotification stops it from being posted.
	 */
	protected Notification notification;

	/**
	 * @return whether the android notification is silent shown.
	 */
	protected boolean silentNotification() {
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onMessageDelivered(HashMap<String, String> msgHashMap) {
		notification = getNotification(getApplicationContext(), msgHashMap);

		if (!silentNotification()) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Because the id is always 1, each new notification replaces the one still shown.
			notificationManager.notify(1, notification);
		}
	}

	@Override
	protected void onError(String errorCode) {
		PushLogger.error(TAG, errorCode);
	}

	private Notification getNotification(Context context, HashMap<String, String> msgHashMap) {
		Notification notification = null;

		try {
			String nid = msgHashMap.get("com_pushyun_nid");

			CharSequence contentTitle = PushManager.getConfig().getAppName(context);
			CharSequence contentText = msgHashMap.get("body");

			boolean noClearable = false;
			int notificationDefaults = Notification.DEFAULT_ALL;

			// The ts code reads as decimal digits: a hundreds 1 means sound only, a tens 1 means
			// vibrate only, and a ones 1 makes the notification impossible to clear. Codes 0, 1,
			// 110, 111 and any unknown code use all defaults. For example, ts 101 gives sound only
			// and no clearing. Without ts, the notification is clearable with all defaults.
			if (null != msgHashMap.get("ts")) {
				int typestyle = Integer.valueOf(msgHashMap.get("ts"));
				switch (typestyle) {
				// All default
				case 0:
					noClearable = false;
					notificationDefaults = Notification.DEFAULT_ALL;
					break;
				case 1:
					noClearable = true;
					notificationDefaults = Notification.DEFAULT_ALL;
					break;

				// Vibrate only
				case 10:
					noClearable = false;
					notificationDefaults = Notification.DEFAULT_VIBRATE;
					break;
				case 11:
					noClearable = true;
					notificationDefaults = Notification.DEFAULT_VIBRATE;
					break;

				// Sound only
				case 100:
					noClearable = false;
					notificationDefaults = Notification.DEFAULT_SOUND;
					break;
				case 101:
					noClearable = true;
					notificationDefaults = Notification.DEFAULT_SOUND;
					break;

				// Sound and vibrate
				case 110:
					noClearable = false;
					notificationDefaults = Notification.DEFAULT_ALL;
					break;
				case 111:
					noClearable = true;
					notificationDefaults = Notification.DEFAULT_ALL;
					break;

				default:
					noClearable = false;
					notificationDefaults = Notification.DEFAULT_ALL;
					break;
				}
			}

			ApplicationInfo appInfo = PushManager.getConfig().getAppInfo(getApplicationContext());
			int notificationIcon = appInfo.icon;
			long notificationWhen = System.currentTimeMillis();
			int notificationFlags = 0;

			PendingIntent notificationIntent = getPendingIntent(msgHashMap, nid);

			// Notification.Builder.build is not used before Jelly Bean, so the fields are set
			// directly. noClearable becomes FLAG_NO_CLEAR here and setOngoing in the builder path;
			// otherwise, a tap cancels the notification.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				notification = new Notification(notificationIcon, contentTitle, notificationWhen);
				notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, notificationIntent);
				notificationFlags |= noClearable ? Notification.FLAG_NO_CLEAR : Notification.FLAG_AUTO_CANCEL;
				notification.flags |= notificationFlags;
				notification.defaults = notificationDefaults;
				notification.contentIntent = notificationIntent;
			} else {
				Notification.Builder builder = new Notification.Builder(this);
				builder.setSmallIcon(notificationIcon).setContentText(contentText).setContentTitle(contentTitle).setContentIntent(notificationIntent)
						.setDefaults(notificationDefaults).setOngoing(noClearable).setAutoCancel(!noClearable);
				notification = builder.build();
			}
		}
		catch (Exception e) {
			PushLogger.error(TAG, "Error occured when getNotification() with message map: " + msgHashMap, e);
		}

		return notification;
	}

	private PendingIntent getPendingIntent(HashMap<String, String> msgHashMap, String nid) {
		Intent notifyIntent = new Intent("com.pelvavia.push.action.FEEDBACK");
		notifyIntent.setClass(getApplicationContext(), this.getClass());
		notifyIntent.putExtra("com_pushyun_nid", nid);

		String typeCodeWithParamString = msgHashMap.get("tc");
		if (!StrUtils.isEmpty(typeCodeWithParamString)) {
			// The first character picks operation 1 (open the app named by the param) or 2 (open
			// the param as a URL). The param starts at index 2, so tc "1:pkg" gives code 1 and
			// param "pkg". Any other first character stores only the param, which handleFeedBack
			// then ignores.
			char typecode = typeCodeWithParamString.charAt(0);
			if (typecode == '1') {
				notifyIntent.putExtra("operation-hit-message", 1);
			} else if (typecode == '2') {
				notifyIntent.putExtra("operation-hit-message", 2);
			}
			notifyIntent.putExtra("operation-hit-message-param", typeCodeWithParamString.substring(2));
		}

		if (msgHashMap.containsKey("tr")) {
			String richMediaUrl = msgHashMap.get("tr");
			// The pattern needs http or https and a host of at least three dot-joined word parts,
			// so a host like a.b.c passes and b.c does not. An empty result adds no rich-media
			// extra.
			String validUrl = StrUtils.invokeRegxFindString(richMediaUrl, "http(s)*://\\w+(\\.\\w+){2,}.*");
			if (!StrUtils.isEmpty(validUrl)) {
				notifyIntent.putExtra("push-rich-media", validUrl);
			}
		}

		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, whose extras are replaced by those of the latest message.
		return PendingIntent.getService(getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	protected void onRegistered(String token, PushConfig.Service service) {
		PushLogger.error(TAG, String.format("Register %s %s", token, service));
	}

	@Override
	protected void onGeoFenceTrigger(PushGeoFence geoFence, PushLocationManager.Event type, PushLocation location) {
		PushLogger.error(TAG, String.format("User %s %s at %s", type, geoFence, location));
	}
	
	@Override
	protected void onLocationChanged(PushLocation location) {
		PushLogger.error(TAG, String.format("New Location %s", location));
	}
}
