package com.zalmerix.android.toolbox.vsm;

/**
 * This class represents a particular event in the system that takes a String
 * argument. Most of the operation is in the base class VisualEvent. It is only
 * ever instantiated via calls to
 * {@link VisualStateMachine#addEventWithStringArg(String)}.
 * 
 * Constructor is package private as these things should just be created by the
 * state machine.
 */
public final class StringArgEvent extends VisualEvent {
	// -------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------

	/**
	 * The constructor should be self-explanatory - it just registers the fact
	 * that the event has a String argument with the base class.
	 * 
	 * @param machine
	 *            the machine this event is registered in.
	 * @param name
	 *            whatever the user wants to call it, it's just for display.
	 * @param index
	 *            the index into the queue that goes with this event in an
	 *            arrayList.
	 */
	StringArgEvent(final VisualStateMachine machine, final String name,
			final int index) {
		// Only the String flag is set, so displayName is name + "(string)". The index must be this
		// event's slot in the machine's queues array, because transitions and dispatch look the
		// queue up by it.
		super(machine, name, index, false, false, false, true);
	}
}
