/*
 * Per-fence trigger memory: the last event that fired and a counter that willGeoFenceTriggered
 * updates. It is serialized along with its fence, so stored fences keep it.
 */
package com.pelvavia.push.location.geoFence;

import com.pelvavia.push.location.PushLocationManager.Event;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class State implements Serializable {
	/**
	 * Starting at LEAVE makes the first fix inside a fence count as an entry.
	 */
	Event lastTriggeredEvent = Event.LEAVE;
	int record = 0;

	/**
	 * readObject must read the fields in the same order these calls write them.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(lastTriggeredEvent);
		out.writeInt(record);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		lastTriggeredEvent = (Event) in.readObject();
		record = in.readInt();
	}
	
	@Override
	public String toString() {
		return String.format("{lastTriggerEvent: %s, record: %d}", lastTriggeredEvent.getName(), record);
	}
}
