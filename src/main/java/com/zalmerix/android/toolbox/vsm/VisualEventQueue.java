package com.zalmerix.android.toolbox.vsm;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents the queue of pending events of one event type within
 * a machine. Events only get added at the end, and they get taken from the
 * beginning.
 */
public final class VisualEventQueue {
	// -------------------------------------------------------------------------
	// Attributes
	// -------------------------------------------------------------------------

	/**
	 * The actual vector that holds the events.
	 */
	Vector<VisualEvent> queue = new Vector<>();

	/**
	 * Lists the queued events.
	 */
	@Override
	public final String toString() {
		final Iterator<VisualEvent> iterator = queue.iterator();
		String ret = "VisualEventQueue [q=";

		while (iterator.hasNext()) {
			ret += iterator.next().toString() + ", ";
		}

		// Cuts the ", " after the last event. On an empty queue it cuts "q=" instead, which gives
		// "VisualEventQueue []".
		ret = ret.substring(0, ret.length() - 2);
		ret += "]";

		return ret;
	}
}
