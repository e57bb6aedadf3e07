/*
 * Keeps an in-memory set of geofence triggers fetched from the server and decides when the device
 * enters or leaves each fence. syncData requests the triggers, and parseGeoFenceTriggers turns the
 * JSON body into GeoFenceTrigger objects. GeoFencePreference then merges them with stored fence
 * state before they fill geoFenceTriggerMap. detectTrigger tests each location against every fence
 * and passes transitions to willGeoFenceTriggered, which saves the fence state, starts the app's
 * intent service and reports the event. The last location passed to detectTrigger is kept, so a
 * later sync can evaluate new triggers at once.
 */
package com.pelvavia.push.location.geoFence;

import android.content.Context;
import android.content.Intent;

import com.pelvavia.push.PushManager;
import com.pelvavia.push.api.APIManager;
import com.pelvavia.push.common.PushCallback;
import com.pelvavia.push.common.PushResponse;
import com.pelvavia.push.location.PushLocation;
import com.pelvavia.push.location.PushLocationManager.Event;
import com.pelvavia.push.log.PushLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoFenceManager {
	private static final String TAG = PushLogger.getFormattedTag(GeoFenceManager.class.getSimpleName());
	/**
	 * Triggers keyed by trigger id; syncData fills it and detectTrigger reads it and removes
	 * invalid entries.
	 */
	private Map<String, GeoFenceTrigger> geoFenceTriggerMap;
	/**
	 * Set by detectTrigger and read by syncData to rerun detection once new triggers arrive; null
	 * until the first location.
	 */
	private PushLocation lastKnownLocation;
	
	public GeoFenceManager() {
		this.geoFenceTriggerMap = new HashMap<String, GeoFenceTrigger>();
	}
	
	public void syncData() {
		APIManager.getInstance().resolve(APIManager.API.GET_TRIGGER, new PushCallback<PushResponse>() {
			@Override
			public void onResult(PushResponse result) {
				// Any non-success response leaves the current triggers as they are.
				if (result.getCode() != PushResponse.REQUEST_ACK_SUCCESS) {
					return;
				}
				Collection<GeoFenceTrigger> geoFenceTriggers = parseGeoFenceTriggers(result);
				// Null means parsing failed and empty means no triggers; both skip the merge, so
				// stored triggers are not pruned.
				if (geoFenceTriggers != null && geoFenceTriggers.size() > 0) {
					// The merge copies saved fence states onto matching new fences, so a fence the
					// user is already inside does not fire ENTER again after a sync.
					Collection<GeoFenceTrigger> geoFenceTriggersMerged = GeoFencePreference.getInstance().merge(geoFenceTriggers);
					 for (GeoFenceTrigger geoFenceTrigger : geoFenceTriggersMerged) {
						geoFenceTriggerMap.put(geoFenceTrigger.id, geoFenceTrigger);
						PushLogger.info(TAG, "Add trigger " + geoFenceTrigger);
					}
					if (lastKnownLocation != null) {
						PushLogger.info(TAG, "Detect trigger with last known location " + lastKnownLocation);
						detectTrigger(lastKnownLocation);
					}
				}
			}
		});
	}
	
	/**
	 * For each fence, a fix outside after a recorded ENTER yields LEAVE, and a fix inside without
	 * a recorded ENTER yields ENTER; any other fix changes nothing. With the default LEAVE state,
	 * a first fix outside a fence fires nothing.
	 */
	public void detectTrigger(PushLocation location) {
		lastKnownLocation = location;
		// Ids to drop are collected and removed after the loop, because removing from the map
		// while iterating its key set would throw ConcurrentModificationException.
		List<String> removeId = new ArrayList<String>();
		Set<String> triggerIds = geoFenceTriggerMap.keySet();
		for (String key : triggerIds) {
			GeoFenceTrigger trigger = geoFenceTriggerMap.get(key);
			PushLogger.info(TAG, "Detect " + trigger);
			if (!trigger.isValid()) {
				PushLogger.info(TAG, "Remove trigger:" + trigger + "  which is expired!");
				removeId.add(key);
			}
			for (PushGeoFence geoFence : trigger.geoFences) {
				boolean locationIn = geoFence.isLocationIn(location);
				if (!locationIn) {
					if (geoFence.state.lastTriggeredEvent == Event.ENTER) {
						PushLogger.debug(TAG, "User will out:" + geoFence.getName());
						willGeoFenceTriggered(trigger, geoFence, Event.LEAVE, location);
					}
					continue;
				}
				if (geoFence.state.lastTriggeredEvent != Event.ENTER) {
					PushLogger.info(TAG, "User will enter:" + geoFence.getName());
					willGeoFenceTriggered(trigger, geoFence, Event.ENTER, location);
				}
			}
		}
		for (int i = 0; i < removeId.size(); i++) {
			String key = removeId.get(i);
			geoFenceTriggerMap.remove(key);
		}
	}
	
	private void willGeoFenceTriggered(GeoFenceTrigger trigger, PushGeoFence geoFence, Event event, PushLocation location) {
		// Starting from record 0, the increment gives 1, the check passes, and record goes back to
		// 0 before the event is stored.
		geoFence.state.record++;
		if (geoFence.state.record < 1) {
			return;
		}
		geoFence.state.record = 0;
		geoFence.state.lastTriggeredEvent = event;
		
		// State is saved before the event-type check, so a transition the trigger does not want is
		// still recorded and is not offered again on the next fix.
		GeoFencePreference.getInstance().update(trigger);
		// A trigger set to ENTER ignores LEAVE and the reverse; BOTH accepts either event.
		if (! trigger.event.equals(event) && ! trigger.event.equals(Event.BOTH)) {
			PushLogger.info(TAG, "Trigger aborted because the type is mismatch");
			return;
		}
		
		Context applicationContext = PushManager.getApplicationContext();
		Intent i = new Intent("com.pelvavia.push.action.GEOFENCE");
		// Addresses the app's configured intent service by class name, so only that component
		// receives the intent.
		i.setClassName(applicationContext, PushManager.getConfig().getAppIntentServicePath());
		// The cast lets the fence travel as a Serializable extra; it relies on the fence being a
		// RoundGeoFence, the only type the parser creates.
		i.putExtra("geoFence", (RoundGeoFence) geoFence);
		i.putExtra("type", event);
		i.putExtra("location", location);
		applicationContext.startService(i);
		reportGeoFenceTriggerEvent(trigger.id, geoFence, event.getName(), location);
	}
	
	public void reportGeoFenceTriggerEvent(String fenceTriggerId, PushGeoFence geoFence, String type, PushLocation location) {
		// The report carries an expiration one day after now; for example, a call at noon expires
		// at noon the next day.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, 1);
		Date expirationDate = calendar.getTime();
		APIManager.getInstance().forceResolve(APIManager.API.REPORT_EVENT, expirationDate, fenceTriggerId, geoFence.getId(), type, location);
	}

	/**
	 * A missing key or wrong type anywhere in the body throws, and the catch turns that into null,
	 * so one malformed trigger discards the whole batch.
	 */
	private Collection<GeoFenceTrigger> parseGeoFenceTriggers(PushResponse result) {
		Collection<GeoFenceTrigger> geoFenceTriggers = new HashSet<GeoFenceTrigger>();
		try {
			JSONArray geoFenceTriggerJSONArray = (JSONArray) result.getBody();
			for (int i = 0; i < geoFenceTriggerJSONArray.length(); i++) {
				JSONObject geoFenceTriggerJSONObject = geoFenceTriggerJSONArray.getJSONObject(i);
				String geoFenceTriggerId = geoFenceTriggerJSONObject.getString("id");
				JSONArray geoFencesJSONArray = geoFenceTriggerJSONObject.getJSONArray("geoFences");
				
				Set<PushGeoFence> geoFences = new HashSet<PushGeoFence>();
				for (int j = 0; j < geoFencesJSONArray.length(); j++) {
					JSONObject geoFenceJSONObject = geoFencesJSONArray.getJSONObject(j);
					JSONObject circle = geoFenceJSONObject.getJSONObject("circle");
					JSONObject center = circle.getJSONObject("center");
					
					RoundGeoFence geoFence = new RoundGeoFence();
					// Each fence's id and name come from the fence object, its center from
					// circle.center and its radius from circle.radius; the location's time
					// argument is 0.
					geoFence.setId(geoFenceJSONObject.getString("id"))
							.setName(geoFenceJSONObject.getString("name"))
							.setOrigin(new PushLocation(center.getDouble("lng"), center.getDouble("lat"), 0L))
							.setRadius(circle.getLong("radius"));
					geoFences.add(geoFence);
				}
				JSONObject trigger = geoFenceTriggerJSONObject.getJSONObject("trigger");
				
				// Frequency.getType returns null for an unrecognized name, and that null is stored
				// as is.
				GeoFenceTrigger.Frequency frequency = GeoFenceTrigger.Frequency.getType(trigger.getString("frequency"));
				Event eventType = Event.getType(trigger.getString("event"));
				
				GeoFenceTrigger geoFenceTrigger = new GeoFenceTrigger();
				geoFenceTrigger.id = geoFenceTriggerId;
				geoFenceTrigger.frequency = frequency;
				geoFenceTrigger.geoFences = geoFences;
				geoFenceTrigger.event = eventType;
				geoFenceTriggers.add(geoFenceTrigger);
			}
		} catch (Exception e) {
			PushLogger.error(TAG, e);
			return null;
		}
		return geoFenceTriggers;
	}
}
