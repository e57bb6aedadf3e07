/*
 * A circular fence: a location is inside when its distance from origin is below radius. The
 * setters return this so the parser can chain them. Custom serialization also writes the inherited
 * fields, because the base class is not Serializable.
 */
package com.pelvavia.push.location.geoFence;

import com.pelvavia.push.location.PushLocation;
import com.pelvavia.push.log.PushLogger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RoundGeoFence extends PushGeoFence implements Serializable {
	private static final String TAG = PushLogger.getFormattedTag(RoundGeoFence.class.getSimpleName());
	private static final long serialVersionUID = 0L;

	private PushLocation origin;
	private double radius = 0;

	public PushLocation getOrigin() {
		return origin;
	}

	public double getRadius() {
		return radius;
	}
	
	public RoundGeoFence setOrigin(PushLocation origin) {
		this.origin = origin;
		return this;
	}
	
	public RoundGeoFence setId(String id) {
		this.id = id;
		return this;
	}
	
	public RoundGeoFence setRadius(double radius) {
		this.radius = radius;
		return this;
	}
	
	public RoundGeoFence setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public boolean isLocationIn(PushLocation location) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		double distanceToOrigin = PushLocation.distanceBetween(latitude, longitude, origin.getLatitude(), origin.getLongitude()) ;
		// The comparison is strict: with radius 100, a fix exactly 100 from origin counts as
		// outside.
		return distanceToOrigin < radius;
	}

	/**
	 * Default serialization does not save the fields of a non-serializable superclass, so the
	 * inherited fields are written explicitly here; readObject must read them back in this same
	 * order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(id);
		out.writeObject(name);
		// origin is written as an object, so PushLocation must be Serializable for the write to
		// succeed.
		out.writeObject(origin);
		out.writeDouble(radius);
		out.writeObject(state);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		id = (String) in.readObject();
		name = (String) in.readObject();
		origin = (PushLocation) in.readObject();
		radius = in.readDouble();
		state = (State) in.readObject();
	}
	
	@Override
	public String toString() {
		// Prints longitude before latitude.
		return String.format("{id:%s, name:%s, origin:(%f, %f), radius:%f, state:%s}",
				id,
				name,
				origin.getLongitude(),
				origin.getLatitude(),
				radius,
				state);
	}

}
