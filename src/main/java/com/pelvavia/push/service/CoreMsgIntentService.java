package com.pelvavia.push.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.pelvavia.push.PushConfig;
import com.pelvavia.push.PushManager;
import com.pelvavia.push.PushPreference;
import com.pelvavia.push.api.APIManager;
import com.pelvavia.push.location.PushLocation;
import com.pelvavia.push.location.PushLocationManager;
import com.pelvavia.push.location.geoFence.PushGeoFence;
import com.pelvavia.push.log.PushLogger;
import com.pelvavia.push.richmedia.RichMediaActivity;
import com.pelvavia.push.utils.StrUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService provides handy methods to allow you to handle messages
 * from the PushManager. The CoreMsgIntentService class should be extended by
 * apps that receive messages from the PushManager. The app implements the
 * onMessageDelivered(), onError(), onRegistered(), onGeoFenceTrigger() and onLocationChanged() methods.
 */
public abstract class CoreMsgIntentService extends IntentService {

	private static final String TAG = PushLogger.getFormattedTag(CoreMsgIntentService.class.getSimpleName());

	protected CoreMsgIntentService() {
		this(CoreMsgIntentService.class.getSimpleName());
	}

	protected CoreMsgIntentService(String name) {
		// Call the superclass constructor
		super(name);
	}

	public int onStartCommand(Intent intent, int flag, int startId) {
		PushLogger.debug(TAG, "onStartCommand" + intent.getAction());
		return super.onStartCommand(intent, flag, startId);
	}

	/*
	 * Processes messages from PushManager. Each message is an Intent with one of five "actions" (com.pelvavia.push.action.RECEIVE,
	 * com.pelvavia.push.action.FEEDBACK, com.pelvavia.push.action.REGISTERED, com.pelvavia.push.action.GEOFENCE, or
	 * com.pelvavia.push.action.LOCATION), as passed in from PushManager. CoreMsgIntentService uses the action in order to
	 * determine how to process the data from the Intent. For example, if the action is com.pelvavia.push.action.RECEIVE,
	 * CoreMsgIntentService delivers the message through onMessageDelivered.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		// Dispatches by action. Unknown actions are ignored. Any exception, including a missing
		// action or missing extras, is only logged, so one bad intent never stops the service.
		try {
			Context context = getApplicationContext();
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			PushLogger.debug(TAG, "Get " + StrUtils.toString(bundle));
			if (action.equals("com.pelvavia.push.action.RECEIVE")) {
				deliverMsgToApp(context, intent);
			} else if (action.equals("com.pelvavia.push.action.FEEDBACK")) {
			    handleFeedBack(intent);
			} else if (action.equals("com.pelvavia.push.action.REGISTERED")) {
				handleRegistration(intent);
			} else if (action.equals("com.pelvavia.push.action.GEOFENCE")) {
				// GEOFENCE intents must carry these objects under "geoFence", "type" and
				// "location". A value of the wrong type ends in the catch below.
				PushGeoFence geoFence = (PushGeoFence) bundle.get("geoFence");
				PushLocationManager.Event type = (PushLocationManager.Event) bundle.get("type");
				PushLocation location = (PushLocation) bundle.get("location");
				onGeoFenceTrigger(geoFence, type, location);
			} else if (action.equals("com.pelvavia.push.action.LOCATION")) {
				PushLocation location = (PushLocation) bundle.get("location");
				onLocationChanged(location);
			}
		} catch (Exception e) {
			PushLogger.error(TAG, e);
		}
	}

	/**
	 * Linear scan over all installed applications. A null name never matches, so it returns false.
	 */
	public boolean isPackageExists(String targetPackage) {
		PackageManager pm = getPackageManager();
	    List<ApplicationInfo> packages = pm.getInstalledApplications(0);
	    for (ApplicationInfo packageInfo : packages) {
	        if(packageInfo.packageName.equals(targetPackage))
	            return true;
	    }
	    return false;
	}
	
	/**
	 * The "registration" extra is JSON with a required "token" and optional "userVars". The user
	 * vars are stored before the services start, so later messages can use them in
	 * processUserData.
	 */
	private void handleRegistration(Intent intent) {
		try {
			Bundle bundle = intent.getExtras();
			JSONObject registrationJson = new JSONObject(bundle.getString("registration"));
			PushConfig.Service service = PushConfig.Service.getService(bundle.getString("service"));
			if (registrationJson.has("userVars")) {
				JSONObject userVars = registrationJson.getJSONObject("userVars");
				PushPreference.getInstance().setUserVars(userVars); 
			}
			Intent startIntent = new Intent();
			startIntent.putExtra("token", registrationJson.getString("token"));
			startIntent.putExtra("service", service.getName());
			PushManager.startServices(startIntent, 0);
			// onRegistered fires only when the token differs from the stored one.
			triggerRegistration(startIntent);
		} catch (Exception e) {
			PushLogger.error(TAG, e);
		}
	}

	/**
	 * Handles a tap on a notification. The click is reported once per nid. Only the last nid is
	 * remembered, so taps on A, then B, then A report all three.
	 */
	private void handleFeedBack(Intent intent) {
		try {
			String nid = intent.getExtras().getString("com_pushyun_nid");
			if(StrUtils.isEmpty(nid) || nid.equals(PushPreference.getInstance().getLastNotificationNid())) {
				PushLogger.info(TAG, "This message have been feed back");
			}
			else {
				APIManager.getInstance().resolve(APIManager.API.REPORT_MESSAGE_CLICK, nid);
				PushPreference.getInstance().setLastNotificationNid(nid);
			}
			if(intent.getExtras().containsKey("operation-hit-message")) {
				String packageName = intent.getExtras().getString("operation-hit-message-param");
				// Code 1 opens the app named by the param, or brings this app to the front if that
				// app is absent or has nothing to launch. Code 2 opens the param as a URL. Other
				// codes do nothing. When this key is present, rich media is never opened.
				switch (intent.getExtras().getInt("operation-hit-message")) {
				case 1:
					if(isPackageExists(packageName) && getPackageManager().getLaunchIntentForPackage(packageName) != null){
						Intent pushIntent = this.getPackageManager().getLaunchIntentForPackage(packageName);
						// Activities started from a Service context need NEW_TASK.
						pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
				    	startActivity(pushIntent);
					}else {
						PushLogger.warn(TAG, "Given application package name is not exist.");
					    moveAppFront();
					}
					break;
				case 2:
					if (!StrUtils.isEmpty(packageName) && (packageName.contains("http://") || packageName.contains("https://"))) {
					} else {
						packageName = "http://" + packageName;
					}
					Intent browserIntent  = new Intent("android.intent.action.VIEW", Uri.parse(packageName));
					browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	startActivity(browserIntent);
					break;
				}
			}else if(intent.getExtras().containsKey("push-rich-media")){
				Intent pushIntent = new Intent(this.getApplicationContext(), RichMediaActivity.class);
				pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// NO_HISTORY keeps the rich-media page out of the back stack once the user leaves
				// it.
				pushIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				pushIntent.putExtra("push-rich-media", intent.getStringExtra("push-rich-media"));
				PushLogger.debug(TAG, pushIntent.toUri(Intent.FLAG_ACTIVITY_NEW_TASK));
				startActivity(pushIntent);
			} else {
			    moveAppFront();
			}
		} catch (Exception e) {
			PushLogger.error(TAG, e);
		}
	}
	
	/**
	 * The new token is persisted before onRegistered runs. A null or unchanged token returns false
	 * and triggers no callback.
	 */
	private boolean triggerRegistration(Intent intent) {
		String token = intent.getStringExtra("token");
		String service = intent.getStringExtra("service");
		String tokenInStore = PushPreference.getInstance().getAppToken();
		if (null != token && !token.equals(tokenInStore)) {
			PushLogger.info(TAG, String.format("Token changed form %s to %s", tokenInStore, token));
			PushPreference.getInstance().setAppToken(token);
			onRegistered(token, PushConfig.Service.getService(service));
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Stored user vars with non-empty values override the per-message "td" values. Every %%key%%
	 * in origin is then replaced, for example "Hi %%city%%" with {"city":"Paris"} becomes "Hi
	 * Paris". On an error, origin is returned with the replacements made so far.
	 */
	private String processUserData(String origin, String userDataString) {
        try {
            JSONObject userData = new JSONObject(userDataString);
			JSONObject myUserDataJsonObject = PushPreference.getInstance().getUserVars();
            Iterator<String> mykeys = myUserDataJsonObject.keys();
            while(mykeys.hasNext()){
                String keyString = mykeys.next();
                String valueString = myUserDataJsonObject.getString(keyString);
                if(!StrUtils.isEmpty(valueString)){
                    userData.put(keyString, valueString);
                }
            }
            Iterator<String> keys = userData.keys();
            while(keys.hasNext()) {
                String key =  keys.next();
                try {
                    origin = StrUtils.invokeRegxReplace(origin, "%%" + key + "%%", userData.getString(key));
                } catch (JSONException e) {
					PushLogger.error(TAG, e);
                }
            }
        } catch (Exception e) {
			PushLogger.error(TAG, "Error occured when processUserData with origin: " + origin + " userDataString: " + userDataString, e);
        }
        return origin;
    }

	private void deliverMsgToApp(Context context, Intent intent) {
		try {
			HashMap<String, String> msgHashMap = new HashMap<String, String>();
			// Every extra is copied as a string. Non-string extras become null values.
			Iterator<String> iterator = intent.getExtras().keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				msgHashMap.put(key, intent.getStringExtra(key));
			}
			String userDataString = intent.getStringExtra("td");
			if(!StrUtils.isEmpty(userDataString)) {
			    // The body is rewritten only when the message carries non-empty "td" data.
			    msgHashMap.put("body", processUserData(intent.getStringExtra("body"), userDataString));
			}
			if(msgHashMap.size() > 0) {
			    // Any value under this key, even an empty one, suppresses onMessageDelivered.
			    String silenceModeString = msgHashMap.get("com_pushyun_silence");
			    if(silenceModeString != null){
                    PushLogger.verbose(TAG, "Received silence notification.");
			    }else {
			        PushLogger.debug(TAG, "msgHashMap : " + msgHashMap.toString());
			        onMessageDelivered(msgHashMap);
                }
			}
		} catch (Exception e) {
			PushLogger.error(TAG, e);
		}
	}

	/**
	 * Put app at the front.
	 */
	private void moveAppFront() {
	    // Resumes this app's most recent task if one exists. Otherwise it starts the launcher
	    // activity. On failure it retries with the launcher intent.
	    String packName = getApplicationContext().getPackageName();  
	    try {  
	        boolean recentLaunched = false;  
	        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);  
	        // Looks at up to 100 recent tasks. An empty list falls through to the launcher intent.
	        List<ActivityManager.RecentTaskInfo> recentLists = am.getRecentTasks(100, 0);  
	        Intent recentLaunchedIntent = null;  
	        for (ActivityManager.RecentTaskInfo recentInfo : recentLists) {  
	            recentLaunchedIntent = new Intent(recentInfo.baseIntent);  
	            if (recentInfo.origActivity != null) {  
	                recentLaunchedIntent.setComponent(recentInfo.origActivity);  
	            }  
	  
	            // Removing RESET_TASK_IF_NEEDED lets the existing task resume with its state.
	            // NEW_TASK is needed from a Service.
	            recentLaunchedIntent.setFlags((recentLaunchedIntent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) | Intent.FLAG_ACTIVITY_NEW_TASK);  
	  
	            ResolveInfo resolveInfo = getPackageManager().resolveActivity(recentLaunchedIntent, 0);  
	            if (null == resolveInfo)   
	                continue;  
	  
	            ActivityInfo activityInfo = resolveInfo.activityInfo;  
	            if (activityInfo.packageName.equalsIgnoreCase(packName)) {  
	                    recentLaunched = true;  
	                    recentLaunchedIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY); 
	                break;  
	            }
	        }  
	  
	        if (!recentLaunched) {  
	            PackageManager pm = getPackageManager();  
	            recentLaunchedIntent = pm.getLaunchIntentForPackage(packName);  
	        }
	  
	        startActivity(recentLaunchedIntent);  
	    } catch (Exception e) {
			PushLogger.error(TAG, e);
	        if (null != packName) {  
	            try {  
	                PackageManager pm = getPackageManager();  
	                Intent intent = pm.getLaunchIntentForPackage(packName);  
	                startActivity(intent);  
	            } catch (Exception e1) { 
					PushLogger.error(TAG, e1);
	            }  
	        }  
	    } 
	}
	
	/**
	 * Called when a message is received. Subclasses should override this method to process intents sent to them by PushManager.
	 * 
	 * @param msgHashMap
	 *            Extra parameters of the intent.
	 */
	protected abstract void onMessageDelivered(HashMap<String, String> msgHashMap);

	/**
	 * Called when the PushManager encounters an error which the CoreMsgIntentService can handle.
	 * 
	 * @param errorCode
	 *            Error code for logging.
	 */
	protected abstract void onError(String errorCode);

	/**
	 * Called after successfully register to PushService.
	 * 
	 * @param token
	 *            The new token.
	 * @param service
	 *            The push service the token belongs to.
	 */
	protected abstract void onRegistered(String token, PushConfig.Service service);
	
	/**
	 * Called when has position that matches the Geo Fence's condition.
	 * 
	 * @param geoFence
	 *            The given geo fence.
	 * @param type
	 *            Enter or Exit the geo fence.
	 * @param location
	 *            The user current location.
	 */
	protected abstract void onGeoFenceTrigger(PushGeoFence geoFence, PushLocationManager.Event type, PushLocation location);
	
	/**
	 * Called when the user's location changed.
	 * 
	 * @param location
	 *            Current location information.
	 */
	protected abstract void onLocationChanged(PushLocation location);
}
