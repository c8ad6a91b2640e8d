package com.zalmerix.android.toolbox.vsm;

/**
 * This class represents a particular event in the system that takes an int
 * argument. Most of the operation is in the base class VisualEvent. It is only
 * ever instantiated via calls to
 * {@link VisualStateMachine#addEventWithIntArg(String)}.
 * 
 * Constructor is package private as these things should just be created by the
 * state machine.
 */
public final class IntArgEvent extends VisualEvent {
	// -------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------

	/**
	 * The constructor should be self-explanatory - it just registers the fact
	 * that the event has an int argument with the base class.
	 * 
	 * @param theMachine
	 *            the machine this event is registered in.
	 * @param theName
	 *            whatever the user wants to call it, it's just for display.
	 * @param i
	 *            the index into the queue that goes with this event in an
	 *            arrayList.
	 */
	IntArgEvent(final VisualStateMachine theMachine, final String theName,
			final int i) {
		// Only the int flag is set, so displayName is name + "(int)". The index i must be this
		// event's slot in the machine's queues array, because transitions and dispatch look the
		// queue up by it.
		super(theMachine, theName, i, false, true, false, false);
	}
}
