/*
 * Base for a fence with an id, a name, per-fence trigger State and a containment test that each
 * subclass defines.
 */
package com.pelvavia.push.location.geoFence;

import com.pelvavia.push.location.PushLocation;

public abstract class PushGeoFence {
	protected String id;
	protected String name;
	protected State state = new State();
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	abstract public boolean isLocationIn(PushLocation location);
}
