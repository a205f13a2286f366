/*
 * Holds media events in a list, together with a cached list of their names, belongs, which has()
 * consults. Only updateBelongs and removeEvent rebuild that cache, so has() does not see events
 * added through put or add until one of them runs.
 */
package com.jalreza.nativead.video;

import java.util.ArrayList;
import java.util.Iterator;

// Keeps events in insertion order; several events may share a name
class AdstirMediaEventList extends ArrayList<AdstirMediaEvent> {
	private ArrayList<String> belongs = new ArrayList<String>();
	/**
	 * Returns a new list of every event with that name, in list order, and an empty list when none
	 * match.
	 */
	public ArrayList<AdstirMediaEvent> get(String eventName) {
		ArrayList<AdstirMediaEvent> result = new ArrayList<AdstirMediaEvent>();
		for (AdstirMediaEvent adstirMediaEvent : this) {//iterating all
			if (adstirMediaEvent.getName().equals(eventName)) {
				result.add(adstirMediaEvent);
			}
		}
		return result;
	}

	public boolean has(String eventName) {
		if (belongs == null) {
			return false;
		} else {
			return belongs.contains(eventName);
		}
	}

	public boolean put(AdstirMediaEvent object) {
		return this.add(object);
	}

	void removeEvent(Object name) {
		Iterator<AdstirMediaEvent> itr;
		itr = iterator();
		belongs = new ArrayList<String>();
		while (itr.hasNext()) {
			if (itr.next().name.equals(name)) {
				itr.remove();
			}
		}
		updateBelongs();
	}

	void updateBelongs() {
		belongs = new ArrayList<String>();
		for (AdstirMediaEvent adstirMediaEvent : this) {
			belongs.add(adstirMediaEvent.getName());
		}
	}
}
