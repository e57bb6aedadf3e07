/*
 * Describes one server trigger: its fences, the event that fires it and a frequency. It is
 * Serializable so GeoFencePreference can store it together with its fences' states.
 */
package com.pelvavia.push.location.geoFence;

import com.pelvavia.push.location.PushLocationManager.Event;
import com.pelvavia.push.utils.StrUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

class GeoFenceTrigger implements Serializable{
	private static final long serialVersionUID = 0L;

	enum Frequency {
		ONCE("once"),
		EVERY("every");
		
		String name;
		private Frequency(String name) {
			this.name = name;
		}
		
		public String getName() {
			return this.name;
		}
		
		/**
		 * Matches on the wire name, so "every" gives EVERY; any unknown name gives null.
		 */
		public static Frequency getType(String name ) {
			for (Frequency frequency  : values()) {
				if (frequency.getName().equals(name)) {
					return frequency;
				}
			}
			return null;
		}
		
		@Override
		public String toString() {
			return getName();
		}
	}

	String id;
	/**
	 * These defaults hold until the parser overwrites event and frequency.
	 */
	Event event = Event.BOTH;
	Frequency frequency = Frequency.EVERY;
	long startTime;
	long endTime;
	Set<PushGeoFence> geoFences = new HashSet<PushGeoFence>();

	/**
	 * detectTrigger removes triggers for which this returns false; it returns true for every
	 * trigger.
	 */
	public boolean isValid() {
		return true;
	}
	
	@Override
	public String toString() {
		String geoFencesString = String.format("{ %s }", StrUtils.join(geoFences, ","));
		return String.format("{id:%s, event:%s, frequency:%s, geoFences: %s}",
				id, 
				event, 
				frequency,
				geoFencesString);
	}
}
