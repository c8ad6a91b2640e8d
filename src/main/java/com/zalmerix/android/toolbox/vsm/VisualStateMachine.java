package com.zalmerix.android.toolbox.vsm;

import com.melviza.common.DataLog;
import com.melviza.common.DebugLog;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is the main driver for this implementation of a Visual State Machine.
 * It holds the states, the events and their queues, and runs the transitions
 * between states as events are queued.
 */
public class VisualStateMachine {
	// -------------------------------------------------------------------------
	// Attributes
	// -------------------------------------------------------------------------

	/**
	 * All registered states.
	 */
	private Hashtable statesByName = new Hashtable();
	/**
	 * All registered events, by name.
	 */
	private Hashtable eventsByName = new Hashtable();
	/**
	 * Current event being processed, null when none is.
	 */
	VisualEvent currentEvent;
	/**
	 * Set to indicate whether or not the state machine is currently processing
	 * events.
	 */
	boolean processing = false;
	/**
	 * Set to true if this machine should record its state transitions to the
	 * data log. This gets flipped without any synchronisation.
	 */
	protected boolean dataLogEnabled = false;

	/**
	 * The current state the system is in.
	 */
	VisualState currentState;
	/**
	 * This is a list of all the VisualEventQueues that contain all the
	 * VisualEvents in the machine.
	 */
	VisualEventQueue[] queues = new VisualEventQueue[0];

	/**
	 * This is a list of watchers that get told about transitions.
	 */
	private ArrayList watchers = new ArrayList();
	/**
	 * Lock used to protect the watcherArray.
	 */
	private Object watchersLock = new Object();
	/**
	 * A snapshot of the watchers list. This snapshot gets updated when the
	 * contents of the watchers arraylist change.
	 */
	private TransitionWatcher[] watcherArray = new TransitionWatcher[0];
	/**
	 * Total number of events in the system.
	 */
	private int eventCount = 0;

	/*
	 * The next few fields are used exclusively for serialising events through a
	 * single access point into the machine. That way, if an event causes
	 * receivers to receive other event while it is in the dispatch process, the
	 * other events will be held till the current one is totally processed.
	 */
	Vector pendingEvents = new Vector();
	/**
	 * Guards pendingEvents and draining only. queues, processing and currentState are read and
	 * written without it.
	 */
	Object queueLock = new Object();
	/**
	 * Set while one caller of NoArgEvent.dispatch() is moving pending events into their queues.
	 */
	boolean draining;

	/**
	 * Debug prefix used to distinguish between different machine instances.
	 */
	String debugPrefix = "VSM";

	// -------------------------------------------------------------------------
	// Construction
	// -------------------------------------------------------------------------

	/**
	 * Creates a machine with the default debug prefix.
	 */
	public VisualStateMachine() {
		this("VSM");
	}

	/**
	 * This constructor allows the user to set a prefix to be used for the
	 * purpose of debugging.
	 * 
	 * @param debugPrefixStr
	 *            prefix they want to use for this machine's debugging.
	 */
	public VisualStateMachine(final String debugPrefixStr) {
		debugPrefix = debugPrefixStr;
	}

	// -------------------------------------------------------------------------
	// Accessors
	// -------------------------------------------------------------------------

	/**
	 * Registers an event by name and grows the queue array to the current
	 * event count.
	 */
	private void registerEvent(final VisualEvent visualEvent) {
		// A repeated name replaces the earlier entry in the map. The earlier event keeps its own
		// index and queue.
		eventsByName.put(visualEvent.name, visualEvent);

		// Create a new set of queues and initialise them to be the same as the
		// old set, plus the new one we just put in there.
		final VisualEventQueue[] oldqueues = queues;
		// The caller has already incremented eventCount, so the array grows by one. Existing
		// queues are kept at their indexes, which means events already queued survive. After three
		// registrations the length is 3 and the indexes are 0 to 2.
		queues = new VisualEventQueue[eventCount];

		for (int j = 0; j < queues.length; j++) {
			if (j < oldqueues.length && oldqueues[j] != null) {
				queues[j] = oldqueues[j];
			} else {
				queues[j] = new VisualEventQueue();
			}
		}
	}

	/**
	 * This is how you define an event that can be traversed via this machine.
	 * 
	 * @param name
	 *            the name of the event which gets incorporated
	 * @return the event that is maintained by the machine. This should be used
	 *         whenever external objects want to fire events.
	 */
	public CharArgEvent addEventWithCharArg(final String name) {
		return addEventWithCharArg(name, false);
	}

	/**
	 * This is a friendlier way to pass thru a boolean in if the user cares
	 * about non-queueable events.
	 * 
	 * @param name
	 *            the name of the event which gets incorporated
	 * @param nonQbl
	 *            true if the event is non-queueable.
	 * @return the event that is maintained by the machine. This should be used
	 *         whenever external objects want to fire events.
	 */
	public CharArgEvent addEventWithCharArg(final String name,
			final boolean nonQbl) {
		// The index is taken before the increment, so the first event registered gets queue 0.
		final CharArgEvent event = new CharArgEvent(this, name, eventCount++);
		registerEvent(event);
		// This is set after registration, and the flag is read at dispatch time.
		event.nonQueueable = nonQbl;

		return event;
	}

	/**
	 * Add an event that take an int argument.
	 */
	public IntArgEvent addEventWithIntArg(final String name) {
		return addEventWithIntArg(name, false);
	}

	public IntArgEvent addEventWithIntArg(final String name,
			final boolean nonQbl) {
		// The index is taken before the increment and must equal this event's slot in queues.
		final IntArgEvent event = new IntArgEvent(this, name, eventCount++);
		registerEvent(event);
		event.nonQueueable = nonQbl;

		return event;
	}

	/**
	 * Adds an event with no argument to the state machine and returns it so we
	 * can directly execute things against it.
	 * 
	 * e.g. <br>
	 * <code>
	 *   // Build a new event<br>
	 *   NoArgEvent nae = m.addEventWithNoArg("DisplayNext");
	 * </code>
	 * 
	 * @param name
	 *            unique, meaningful name of the event.
	 * 
	 * @return the event that was created, should be used to dispatch the event
	 *         for processing.
	 */
	public NoArgEvent addEventWithNoArg(final String name) {
		return addEventWithNoArg(name, false);
	}

	public NoArgEvent addEventWithNoArg(final String name,
			final boolean isNonQueueable) {
		// The index is taken before the increment and must equal this event's slot in queues.
		final NoArgEvent event = new NoArgEvent(this, name, eventCount++);
		registerEvent(event);
		event.nonQueueable = isNonQueueable;

		return event;
	}

	/**
	 * add an event that takes a String argument to the state machine and return
	 * it so it can be used to drive things.
	 */
	public StringArgEvent addEventWithStringArg(final String name) {
		return addEventWithStringArg(name, false);
	}

	public StringArgEvent addEventWithStringArg(final String name,
			final boolean nonQueueable) {
		// The index is taken before the increment and must equal this event's slot in queues.
		final StringArgEvent event = new StringArgEvent(this, name, eventCount++);

		registerEvent(event);
		event.nonQueueable = nonQueueable;

		return event;
	}

	/**
	 * Add a state to the machine.
	 * 
	 * @param state
	 *            the state to be registered in the flow
	 */
	public void addState(final VisualState state) {
		// A state with an existing name replaces the earlier one in the map, and a null name
		// throws NullPointerException in Hashtable.
		statesByName.put(state.name, state);
	}

	/**
	 * Add a TransitionWatcher to the state machine, unless it is already
	 * registered.
	 */
	public void addTransitionWatcher(final TransitionWatcher watcher) {
		// Ensure that only one entry of each watcher is added.
		synchronized (watchers) {
			// Duplicates are detected with equals(), so the same watcher registered twice is
			// notified once.
			if (watchers.contains(watcher)) {
				return;
			}
			watchers.add(watcher);

			// Immediately update the snapshot array while we hold the lock.
			synchronized (watchersLock) {
				// The snapshot is replaced rather than modified, so a notifier that took the old
				// array can iterate it without holding a lock.
				watcherArray = (TransitionWatcher[]) watchers
						.toArray(new TransitionWatcher[0]);
			}
		}
	}

	/**
	 * Dump the state graph of this machine to the logger in dot format.
	 */
	public void dump() {
		// Set up basic crap.
		final Vector join = new Vector(); // list of node-names to be joined
		// second node in a chain.
		final Hashtable adj = new Hashtable(); // next forwarder
		final Hashtable lab = new Hashtable(); // hashtable of labels
		final Hashtable icnt = new Hashtable(); // inbound count

		// Print out the pre-amble that's required to generate a dot file.
		DebugLog.logWithDefaultTag(debugPrefix, "digraph fred{");

		// Start every node with an inbound count of zero.
		for (final Enumeration e = statesByName.keys(); e.hasMoreElements();) {
			final String state = (String) e.nextElement();
			final VisualState vs = (VisualState) statesByName.get(state);
			// Every registered state starts at zero, so the counter lookups below do not miss.
			// Transition and default targets must be registered states, or their count is null.
			icnt.put(vs.name, new Integer(0));

		}

		// Output the transitions and collect the nodes that only forward to a
		// default state.
		for (final Enumeration e = statesByName.keys(); e.hasMoreElements();) {
			final String state = (String) e.nextElement();
			final VisualState vs = (VisualState) statesByName.get(state);
			final Transition[] vvs = vs.transitions;

			// This is either a state that eats various events or it's a fwd.
			if (vvs.length == 0) {
				// This is effectively a forwarder.
				final VisualState nn = vs.defaultState;
				if (nn != null) {

					// keep track of how many things point to each node.
					final Integer in = (Integer) icnt.get(nn.name);
					icnt.put(nn.name, new Integer(in.intValue() + 1));

					// Add the node to the map.
					join.add(vs.name);
					adj.put(vs.name, nn.name);
					lab.put(vs.name, vs.name);
				}
			} else {
				// This state has transitions of its own.
				final String line = "    \"" + vs.name + "\""
						+ (vvs.length == 0 ? " [shape=box]" : "");

				// Output all the transitions as part of a block.
				DebugLog.logWithDefaultTag(debugPrefix, line);
				for (int i = 0; i < vvs.length; i++) {
					final Transition vv = vvs[i];
					final VisualState nfs = vv.nextState;
					final Integer cnt = (Integer) icnt.get(nfs.name);
					icnt.put(nfs.name, new Integer(cnt.intValue() + 1));
					DebugLog.logWithDefaultTag(debugPrefix, "    \"" + vs.name
							+ "\" -> \"" + nfs.name + "\" [label=\""
							+ vv.eventName + "\"]");
				}
			}
		}

		// Collapse chains of forwarders until nothing changes.
		int val;
		// Each pass merges a forwarder with the next forwarder in its chain. Every merge removes
		// one key from adj, so the loop ends after at most join.size() merges.
		do {
			val = 0;

			// Merge a forwarder with the next one in its chain when that one
			// is referenced exactly once.
			for (final Enumeration e = join.elements(); e.hasMoreElements();) {
				final String el = (String) e.nextElement();
				// A node already merged into an earlier chain has lost its adj entry and is
				// skipped.
				if (adj.containsKey(el)) {
					// Consolidate this with the next thing in the chain.
					final String ne = (String) adj.get(el);
					// The next node is merged only if it is itself a forwarder.
					if (adj.containsKey(ne)) {
						final Integer icn = (Integer) icnt.get(ne);
						// A node reached from more than one place must stay a separate node in the
						// graph.
						if (icn.intValue() == 1) {
							// Concatenate current chain node and the next chain
							// node on the path.
							adj.remove(el);
							// Example: with A -> B -> C and B referenced once, A now points to C,
							// B's entry is gone, and A's label becomes "A\nB". dot renders the
							// "\n" as a line break.
							adj.put(el, adj.remove(ne));
							lab.put(el, (String) lab.remove(el) + "\\n" + (String) lab.remove(ne));

							// Need to loop until there's nothing left to
							// collapse.
							val = 1;
						}
					}
				}
			}

		} while (val != 0);

		// Output the cleaned up maps of next nodes and source nodes.
		for (final Enumeration e = join.elements(); e.hasMoreElements();) {
			final String el = (String) e.nextElement();
			// Only chain heads that survived the merging are printed.
			if (adj.containsKey(el)) {
				DebugLog.logWithDefaultTag(debugPrefix, "    \"" + el
						+ "\"[shape=box,label=\"" + (String) lab.get(el)
						+ "\"]");
				DebugLog.logWithDefaultTag(debugPrefix, "    \"" + el + "\" -> \""
						+ (String) adj.get(el) + "\"");
			}
		}

		// Finally, close the graph and print how to render it with dot.
		DebugLog.logWithDefaultTag(debugPrefix, "}");
		DebugLog.logWithDefaultTag(debugPrefix, "//");
		DebugLog.logWithDefaultTag(debugPrefix, "// cat  log.txt  | sed -e 's/.*)://' |  dot -Tpng -o /tmp/pooky.png");
		DebugLog.logWithDefaultTag(debugPrefix, "//");
		DebugLog.logWithDefaultTag(debugPrefix, "-----------------------------------------------------------");
	}

	/**
	 * Get all state names present in the machine.
	 * 
	 * @return An enumeration with the names.
	 */
	public Enumeration getAllStateNames() {
		return statesByName.keys();
	}

	/**
	 * Get all the states
	 */
	public Enumeration getAllStates() {
		return statesByName.elements();
	}

	/**
	 * Accessor for current event.
	 */
	public VisualEvent getCurrentEvent() {
		return currentEvent;
	}

	/**
	 * Accessor for current event name within the machine.
	 * 
	 * @return the quoted name of the current event, or 'NONE'
	 */
	public String getCurrentEventName() {
		String ret = "'NONE'";

		// Only set while processEvents() is inside a step, so outside of it this returns 'NONE'.
		if (currentEvent != null) {
			ret = "'" + currentEvent.name + "'";
		}
		return ret;
	}

	public VisualState getCurrentState() {
		return currentState;
	}

	public VisualState getState(String name) {
		return (VisualState) statesByName.get(name);
	}

	/**
	 * Initialise the state machine by clearing all event queues.
	 */
	public void init() {
		// Clears the queued events but not pendingEvents. The queue array and the event indexes
		// stay as they are.
		final VisualEventQueue[] qs = queues;
		for (final VisualEventQueue q : qs) {
			q.queue.clear();
		}
	}

	public void log(final String msg) {
		if (dataLogEnabled) {
		    DataLog.log(debugPrefix, "LOG " + msg);
		}
	}

	/**
	 * Runs the machine from its current state until no more transitions can
	 * be made.
	 */
	public void processEvents() {
		// currentEvent is cleared before and after each step, so getCurrentEvent() is non-null
		// only during processNext() or a call made from it.
		for (;;) {

			// This loop will keep traversing till it can't go any further
			// because there is nobody to consume the next event.
			currentEvent = null;
			processing = true;
			// currentState must be set before the first event is processed, or this throws
			// NullPointerException.
			final VisualState newState = currentState.processNext();
			if (newState != null) {
				// processNext() sets the current state itself before returning, so the two differ
				// only if code run during the step changed it.
				if (newState != currentState) {
					DebugLog.log("*********************************");
					DebugLog.log("*********************************");
					DebugLog.log("* STATE MACHINE NOT AS EXPECTED *");
					DebugLog.log("*********************************");
					DebugLog.log("*********************************");
				}
				currentState = newState;
			}

			processing = false;
			currentEvent = null;

			// Pass-through states return non-null, so a chain of default states is followed within
			// one call. Two states that forward to each other by default never end the loop.
			if (newState == null) {
				// If the state can't process any pending event, we're done.
				break;
			}
		}
	}

	/**
	 * Empty the event queues entirely.
	 */
	public void purgeEvents() {
		// Clears the queued events but not pendingEvents.
		for (int i = 0; i < queues.length; i++) {
			queues[i].queue.clear();
		}
	}

	public void removeTransitionWatcher(final TransitionWatcher watcher) {
		synchronized (watchers) {
			watchers.remove(watcher);

			// Immediately update the snapshot array while we hold the lock.
			synchronized (watchersLock) {
				watcherArray = (TransitionWatcher[]) watchers
						.toArray(new TransitionWatcher[0]);
			}
		}
	}

	/**
	 * Sets the current state of the machine.
	 * 
	 * @param nextState
	 *            the state you want the machine to think it's at.
	 */
	public void setCurrentState(final VisualState nextState) {
		// Calls no exit or entry code and notifies no watchers.
		currentState = nextState;
	}

	/**
	 * Enables data logging of state transitions for this machine.
	 */
	public void setDatalogEnabled() {
		// Nothing in this class sets the flag back to false.
		dataLogEnabled = true;
	}

	/**
	 * Set the prefix for this state machine's debug output.
	 * 
	 * @param debugPrefixStr
	 *            the string representing the state machine's debug output.
	 */
	public void setDebugPrefix(final String debugPrefixStr) {
		this.debugPrefix = debugPrefixStr;
	}

	/**
	 * Validation hook; currently reports no failures.
	 * 
	 * @return always null.
	 */
	public String validate() {
		return null;
	}

	// -------------------------------------------------------------------------
	// protected methods
	// -------------------------------------------------------------------------

	/**
	 * Called by states of this package when they are entered; takes a
	 * snapshot of the transition watchers.
	 * 
	 * @param stateObj
	 *            the state that has been entered.
	 */
	protected void stateEntered(final VisualState stateObj) {
		TransitionWatcher[] watchersSnap;

		// Notification uses the snapshot taken here, so watchers added or removed meanwhile only
		// affect later notifications.
		synchronized (watchersLock) {
			watchersSnap = watcherArray;
		}
		// Only the no-argument form logs this count.
		DebugLog.log("Sending STATE-ENTERED to " + watchersSnap.length + " watchers");
		for (int i = 0; i < watchersSnap.length; i++) {
			String st = stateObj.name;
		}
	}

	/**
	 * Called by states of this package when they are entered with a char
	 * argument.
	 * 
	 * @param stateObj
	 *            the state that has been entered.
	 * @param arg
	 *            the char argument of the event.
	 */
	protected void stateEntered(final VisualState stateObj, final char arg) {
		TransitionWatcher[] watchersSnap;

		int i;
		synchronized (watchersLock) {
			watchersSnap = watcherArray;
		}
		for (i = 0; i < watchersSnap.length; i++) {
			String st = stateObj.name;
		}
	}

	/**
	 * Called by states of this package when they are entered with an int
	 * argument.
	 * 
	 * @param stateObj
	 *            the state that has been entered.
	 * @param arg
	 *            the int argument of the event.
	 */
	protected void stateEntered(final VisualState stateObj, final int arg) {
		TransitionWatcher[] watchersSnap;

		int i;
		synchronized (watchersLock) {
			watchersSnap = watcherArray;
		}
		for (i = 0; i < watchersSnap.length; i++) {
			String st = stateObj.name;
		}
	}

	/**
	 * Called by states of this package when they are entered with a String
	 * argument.
	 * 
	 * @param stateObj
	 *            the state that has been entered.
	 * @param arg
	 *            the String argument of the event.
	 */
	protected void stateEntered(final VisualState stateObj, final String arg) {
		TransitionWatcher[] watchersSnap;

		int i;
		synchronized (watchersLock) {
			watchersSnap = watcherArray;
		}
		for (i = 0; i < watchersSnap.length; i++) {
			String st = stateObj.name;
		}
	}

	/**
	 * Called by states of this package when they are exited.
	 * 
	 * @param stateObj
	 *            the state that has been exited.
	 */
	protected void stateExited(final VisualState stateObj) {
		TransitionWatcher[] watchersSnap;

		int i;
		synchronized (watchersLock) {
			watchersSnap = watcherArray;
		}
		for (i = 0; i < watchersSnap.length; i++) {
			String st = stateObj.name;
		}
	}
}
