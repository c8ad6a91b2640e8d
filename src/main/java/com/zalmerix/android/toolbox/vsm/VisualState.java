package com.zalmerix.android.toolbox.vsm;

import com.melviza.common.DataLog;
import com.melviza.common.DebugLog;
import java.util.ArrayList;
import java.util.Vector;

/**
 * VisualStates are the entities that represent individual functional units in
 * the overall entity. Each one is registered with a particular state machine -
 * this allows a state machine to be generated programatically and interrogated
 * reliably. It also allows entry and exit handlers to be invoked correctly.
 * 
 * Subclasses exist for states entered with no, int, char and String
 * arguments.
 */
public class VisualState {

	/**
	 * Debug prefix that comes from the VisualStateMachine.
	 */
	private String debugPrefix = "XXX";

	/**
	 * The VisualState that this state will default to when entered. If this
	 * field is null, however, the state will process all events and use the
	 * exit() and enter() methods.
	 */
	NoArgState defaultState;
	
	/**
	 * The state machine this state belongs to.
	 */
	private VisualStateMachine machine;
	
	/**
	 * Name of this state, used for debugging.
	 */
	String name;
	
	/**
	 * Handler called when this state is exited, if any.
	 */
	Exitable exitHandler;

	/**
	 * Each one of these is a possible transition from this state.
	 */
	Transition[] transitions = new Transition[0];
	
	/**
	 * Holder for transitions while they are declared; transitions is the
	 * array snapshot of it.
	 */
	ArrayList transitionList = new ArrayList();

	// -------------------------------------------------------------------------
	// Constructors & initialisers
	// -------------------------------------------------------------------------

	/**
	 * Construct a state with a name.
	 * 
	 * @param theMachine
	 *            the state machine that it's registered with.
	 * @param theName
	 *            name of THIS STATE.
	 */
	public VisualState(final VisualStateMachine theMachine,
			final String theName) {
		machine = theMachine;
		name = theName;
		// theMachine must be non-null because its debug prefix is read here.
		debugPrefix = machine.debugPrefix;
	}

	/**
	 * Enters this state; tells the machine via machine.stateEntered().
	 */
	public void enter() {
		machine.stateEntered(this);
	}

	/**
	 * Enters this state with a char argument; tells the machine via
	 * machine.stateEntered().
	 * 
	 * @param arg
	 *            char argument in an event.
	 */
	public void enter(final char arg) {
		machine.stateEntered(this, arg);
	}

	/**
	 * Enters this state with an int argument. This is only called when fired
	 * in a transition with an integer argument.
	 * 
	 * @param arg
	 *            int argument in an event.
	 */
	public void enter(final int arg) {
		machine.stateEntered(this, arg);
	}

	/**
	 * Enters this state with a string argument.
	 * 
	 * @param arg
	 *            string argument in an event.
	 */
	public void enter(final String arg) {
		machine.stateEntered(this, arg);
	}

	/**
	 * Called when a transition has been matched and the machine is about to
	 * exit this state.
	 */
	public void exit() {
		// The exit handler runs before the machine's stateExited() notification.
		if (exitHandler != null) {
			exitHandler.exit();
		}
		machine.stateExited(this);
	}

	/**
	 * Performs the next transition from this state, if any.
	 * 
	 * @return the new state we've transitioned in to, NULL if there was no
	 *         transition.
	 */
	public final VisualState processNext() {
		// A pass-through state ignores its own transitions and consumes no event. The machine's
		// current state is set before exit() and enter() run, so the entry action already sees
		// defaultState as current.
		if (defaultState != null) {
			// Traverse this state if it's a pass-thru.
			machine.setCurrentState(defaultState);
			exit();
			defaultState.enter();

            DebugLog.logWithDefaultTag(debugPrefix, "]]] [" + defaultState.name + "]");
			if (machine.dataLogEnabled) {
			    DataLog.log(debugPrefix, "STATE " + defaultState.name);
			}

			return defaultState;
		}

		// Look for the first event in the list that has some pending
		// stuff in it. This is arbitrary if you have more than one that
		// has something pending.
		int i;
		VisualState nextState = null;
		VisualEvent ev = null;
		// Transitions are scanned in the order they were added, and the first whose queue holds an
		// event wins. At most one event is removed per call.
		for (i = 0; i < transitions.length; i++) {
			// Look for the next message that can cause traversal from the
			// current state.
			final Vector<VisualEvent> queue = machine.queues[transitions[i].eventIndex].queue;
			if (queue.size() == 0) {
				ev = null;
			} else {
				ev = queue.remove(0);
			}

			// Make sure we know what event we are dealing with in case a
			// transition watcher wants to know.
			machine.currentEvent = ev;
			if (ev == null) {
				continue;
			}

			// Got an event that we can process. Log the fact if fine-grained
			// logging is enabled.
			if (DebugLog.isEnabled()) {
				String args = "()";
				if (ev.takesCharArg) {
					args = "(" + ev.charArg + ")";
				} else if (ev.takesIntArg) {
					args = "(" + ev.intArg + ")";
				} else if (ev.takesStringArg) {
					args = "(" + ev.stringArg + ")";
				}

                DebugLog.logWithDefaultTag(debugPrefix, ">>> <" + ev.name + args + ">");
			}

			// Only process the first transition we find.
			nextState = transitions[i].nextState;
			break;
		}

		// Update the current state to the new one and call out to enter the
		// new state - if the event that started us off takes an argument,
		// call the corresponding form of the enter method.
		if (nextState != null && ev != null) {
            DebugLog.logWithDefaultTag(debugPrefix, "]]] [" + nextState.name + "]");
			if (machine.dataLogEnabled) {
			    DataLog.log(debugPrefix, "STATE " + nextState.name);
			}

			// Exit the current state.
			exit();

			// Set the current state to the destination state and 'enter' it.
			machine.setCurrentState(nextState);
			// The target state must match the event's argument kind, or the cast throws
			// ClassCastException. For example, a char event needs a CharArgState target.
			if (ev.takesNoArg) {
                ((NoArgState) nextState).enter();
			} else if (ev.takesCharArg) {
                ((CharArgState) nextState).enter(ev.charArg);
			} else if (ev.takesIntArg) {
                ((IntArgState) nextState).enter(ev.intArg);
			} else if (ev.takesStringArg) {
                ((StringArgState) nextState).enter(ev.stringArg);
			} else {
				DebugLog.log("processEvents(): ignoring");
			}
		}

		// A null result means no queued event matched, and processEvents() stops on it.
		return nextState;
	}

	/**
	 * Debug representation of this state.
	 */
	@Override
	public String toString() {
		String ret = "";

		ret += "VisualState [";
		ret += "dbgPfx=" + debugPrefix + ", ";
		ret += "name=" + name + "]";

		return ret;
	}

}
