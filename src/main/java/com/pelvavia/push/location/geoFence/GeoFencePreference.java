/*
 * Persists geofence triggers in a BasePreference store, one entry per trigger id, and reconciles
 * them with each server sync. merge carries saved fence states onto the new triggers, writes them,
 * deletes ids the server no longer sends and returns the stored set. update saves a single trigger
 * after its state changes. The DB_VERSION key shares the store and is skipped wherever triggers
 * are read.
 */
package com.pelvavia.push.location.geoFence;

import com.pelvavia.push.common.BasePreference;
import com.pelvavia.push.log.PushLogger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class GeoFencePreference extends BasePreference {
	private static final String TAG = PushLogger.getFormattedTag(GeoFencePreference.class.getSimpleName());
	
	private static GeoFencePreference mInstance = null;

	/**
	 * Creates the single instance lazily; the method is synchronized so concurrent first calls
	 * share one object.
	 */
	static synchronized GeoFencePreference getInstance() {
		if (null == mInstance) {
			mInstance = new GeoFencePreference();
		}
		return mInstance;
	}
	
	@Override
	protected String getName() {
		return "com.pelvavia.push.geoFence";
	}
	
	/**
	 * Example: with stored ids {A, B} and new triggers {B, C}, B keeps its fence states, B and C
	 * are written, and A is removed.
	 */
	Collection<GeoFenceTrigger> merge(Collection<GeoFenceTrigger> newTriggers) {
		Map<String, ?> allTriggers = db.getAll();
		Set<String> triggerIds = allTriggers.keySet();
		triggerIds.remove("DB_VERSION");
		for (GeoFenceTrigger newTrigger : newTriggers) {

			for (String id : triggerIds) {
				if (newTrigger.id.equals(id)) {
					GeoFenceTrigger triggerInStore = (GeoFenceTrigger) get(id, null);
					if (triggerInStore != null) {
						newTrigger.geoFences = mergeGeoFences(triggerInStore.geoFences, newTrigger.geoFences);
					}
					break;
				}
			}
			set(newTrigger.id, newTrigger);
		}
		
		for (String id : triggerIds) {
			boolean found = false;
			for (GeoFenceTrigger newTrigger : newTriggers) {
				if (newTrigger.id.equals(id)) {
					found = true;
				}
			}
			if (!found) {
				remove(id);
			}
		}
		
		return getAll();
	}
	
	Collection<GeoFenceTrigger> getAll() {
		Map<String, ?> allTriggers = db.getAll();
		Set<String> triggerIds = allTriggers.keySet();
		Set<GeoFenceTrigger> triggers = new HashSet<GeoFenceTrigger>();
		for (String id : triggerIds) {
			if (id.equals("DB_VERSION")) {
				continue;
			}
			GeoFenceTrigger trigger = (GeoFenceTrigger) get(id);
			triggers.add(trigger);
		}
		return triggers;
	}
	
	/**
	 * Writes the trigger and returns the copy read back from the store.
	 */
	GeoFenceTrigger update(GeoFenceTrigger trigger) {
		set(trigger.id, trigger);
		return (GeoFenceTrigger) get(trigger.id);
	}
	
	/**
	 * Returns the fences in right, each given the state of the fence in left with the same id;
	 * fences only in left are dropped, and fences new in right keep their fresh state.
	 */
	private Set<PushGeoFence> mergeGeoFences(Set<PushGeoFence> left, Set<PushGeoFence> right) {
		Set<PushGeoFence> geoFences = new HashSet<PushGeoFence>();
		for (PushGeoFence newWithoutState : right) {
			for (PushGeoFence oldWithState : left) {
				if (oldWithState.id.equals(newWithoutState.getId())) {
					newWithoutState.state = oldWithState.state;
				}
			}
			PushLogger.debug(TAG, newWithoutState.toString());
			geoFences.add(newWithoutState);
		}
		return geoFences;
	}
}
