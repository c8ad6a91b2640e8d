package com.zalmerix.android.toolbox.vsm;

/**
 * This class is instantiated via a call to
 * VisualStateMachine.addEventWith{No,Int,Char,String}Arg and it represents a
 * particular event in the system. It is the base of NoArgEvent, IntArgEvent,
 * CharArgEvent and StringArgEvent. Only NoArgEvent adds dispatch(), which is
 * used for queueing events.
 * 
 * Constructor is package private as these things should just be created by the
 * state machine.
 */
public class VisualEvent {
	// -------------------------------------------------------------------------
	// Attributes
	// -------------------------------------------------------------------------

	/**
	 * Int argument to the event if any.
	 */
	int intArg;
	/**
	 * Index into the queues list.
	 */
	int index;
	/**
	 * A name used for display purposes only.
	 */
	String displayName;
	/**
	 * Char argument to the event if any.
	 */
	char charArg;
	/**
	 * Flag to say whether this needs an int arg.
	 */
	boolean takesIntArg;
	/**
	 * Flag to say whether this needs a char arg.
	 */
	boolean takesCharArg;
	/**
	 * Name passed in during construction.
	 */
	String name;

	/**
	 * Flag to say whether this needs a string arg.
	 */
	boolean takesStringArg;
	/**
	 * String argument to the event if any.
	 */
	String stringArg;
	/**
	 * Owner of this event.
	 */
	VisualStateMachine machine;
	/**
	 * Flag to say whether this takes no arg.
	 */
	boolean takesNoArg;
	/*
	 * If this is set to true, an event received on this event is discarded if
	 * the current state has no transition for it or one is already queued up.
	 */
	public boolean nonQueueable = false;

	// -------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------

	/**
	 * This is the copy constructor - used when inserting the event in the
	 * pending list in NoArgEvent.dispatch().
	 */
	VisualEvent(VisualEvent orig) {
		// The copy always takes the no-argument form. Only machine, name and index are carried
		// over, so displayName becomes name + "()" and the argument fields keep their defaults.
		this(orig.machine, orig.name, orig.index, true, false, false, false);
		// Carried over so that dispatch() applies the discard rule to the copy and not to the
		// registered event.
		nonQueueable = orig.nonQueueable;
	}

	/**
	 * This is the standard constructor. The events are created via the
	 * addEventWith{No,Int,Char,String}Arg methods in the VSM itself.
	 * 
	 * @param theMachine
	 *            the machine this event is registered in.
	 * @param theName
	 *            whatever the user wants to call it, it's just for display.
	 * @param i
	 *            the index into the queue that goes with this event in an
	 *            arrayList.
	 * @param hasNo
	 *            true if the event has no arg.
	 * @param hasInt
	 *            this event has an int argument.
	 * @param hasChar
	 *            this event has an char argument.
	 * @param hasString
	 *            this event has an String argument.
	 */
	VisualEvent(final VisualStateMachine theMachine, final String theName,
			final int i, final boolean hasNo, final boolean hasInt,
			final boolean hasChar, final boolean hasString) {
		machine = theMachine;
		name = theName;
		index = i;
		takesNoArg = hasNo;
		// With exactly one flag set, displayName gets that suffix: "Tick" with hasInt becomes
		// "Tick(int)". If no flag is set, displayName stays null. If several are set, the last
		// matching suffix wins.
		if (hasNo) {
			displayName = theName + "()";
		}
		takesIntArg = hasInt;
		if (hasInt) {
			displayName = theName + "(int)";
		}
		takesCharArg = hasChar;
		if (hasChar) {
			displayName = theName + "(char)";
		}
		takesStringArg = hasString;
		if (hasString) {
			displayName = theName + "(string)";
		}
	}

	/**
	 * Prints itself to a string - debug only.
	 */
	@Override
	public String toString() {
		// Reads fields without locking, so it is suitable for debug output only.
		String ret = "";

		ret += "VisualEvent [";
		ret += "name=" + name + ", ";
		ret += "displayName=" + displayName + ", ";
		ret += "index=" + index + ", ";
		ret += "takesNoArg=" + takesNoArg + ", ";
		ret += "takesIntArg=" + takesIntArg + ", ";
		ret += "takesCharArg=" + takesCharArg + ", ";
		ret += "takesStringArg=" + takesStringArg + ", ";
		ret += "nonQueueable=" + nonQueueable + ", ";
		ret += "intArg=" + intArg + ", ";
		ret += "charArg=" + charArg + ", ";
		ret += "stringArg=" + stringArg + "]";

		return ret;
	}
}
