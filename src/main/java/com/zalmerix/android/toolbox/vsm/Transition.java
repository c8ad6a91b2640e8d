package com.zalmerix.android.toolbox.vsm;

/**
 * A transition out of a state: the index of the event queue that triggers it
 * and the state it leads to.
 */
final class Transition {
	// -------------------------------------------------------------------------
	// Attributes
	// -------------------------------------------------------------------------
	/**
	 * index of the event queue to transition.
	 */
	int eventIndex;
	/**
	 * Event name for display purposes.
	 */
	String eventName;
	/**
	 * The next state to go to.
	 */
	VisualState nextState;

	// -------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------

	/**
	 * Creates a transition.
	 * 
	 * @param visualEvent
	 *            the event that triggers the transition.
	 * @param next
	 *            the state to go to.
	 */
	Transition(final VisualEvent visualEvent, final VisualState next) {
		// processNext() uses this to index machine.queues directly, so it must be the event's slot
		// there.
		eventIndex = visualEvent.index;
		// Captured once at creation. For a no-argument event "Tick" this is "Tick()", which dump()
		// uses as the edge label.
		eventName = visualEvent.displayName;
		nextState = next;
	}

	/**
	 * Debug representation, showing the next state by name.
	 */
	@Override
	public final String toString() {
		String ret = "";

		ret += "VisualVector [";
		ret += "evIndex=" + eventIndex + ", ";
		ret += "evName=" + eventName + ", ";
		// nextState must be non-null here.
		ret += "nextState=" + nextState.name + "]";

		return ret;
	}
}
