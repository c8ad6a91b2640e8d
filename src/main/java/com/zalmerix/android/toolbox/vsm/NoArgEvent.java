package com.zalmerix.android.toolbox.vsm;

/**
 * This class represents a particular event in the system that takes no
 * argument. Most of the operation is in the base class VisualEvent - this
 * class adds dispatch(), which queues the event into its machine and runs the
 * machine.
 * 
 * Constructor is package private as these things should just be created by the
 * state machine.
 */
public final class NoArgEvent extends VisualEvent {

	/**
	 * Constructor should be self-explanatory - it just registers the fact that
	 * the event has no arguments with the base class.
	 * 
	 * @param theMachine
	 *            the machine this event is registered in.
	 * @param theName
	 *            whatever the user wants to call it, it's just for display.
	 * @param i
	 *            the index into the queue that goes with this event in an
	 *            arrayList.
	 */
	NoArgEvent(final VisualStateMachine theMachine, final String theName,
			final int i) {
		super(theMachine, theName, i, true, false, false, false);
	}

	/**
	 * Adds a copy of this event to the machine's pending list. Unless another
	 * caller is already draining that list, the pending events are then moved
	 * one by one into their queues and the machine is run. The pending list is
	 * guarded by a lock because this may be called from different threads.
	 */
	public final void dispatch() {
		// Need to take a copy of the event first - because we decide to
		// ditch it if the state doesn't want it.
		final VisualEvent ev = new VisualEvent(this);

		// All events of one machine share this lock, so pendingEvents and draining are guarded
		// machine-wide.
		final Object subLock = ev.machine.queueLock;
		synchronized (subLock) {
			ev.machine.pendingEvents.add(ev);
			// The event stays in pendingEvents and the caller that is already draining picks it
			// up. This covers dispatches made from entry actions on the same thread, so dispatch()
			// can return before the event is handled.
			if (ev.machine.draining) {
				// Somebody else is already draining this list, no point
				// continuing.
				return;
			}
			// Set under the lock, so only one caller at a time runs the loop below.
			ev.machine.draining = true;
		}

		// Whoever sets the flag goes straight on into the event loop - we
		// don't want to recursively process "dispatch" from state-entry
		// action code.

		// Process events one at a time.
		for (;;) {
			VisualEvent nextEvent = null;
			synchronized (subLock) {
				if (ev.machine.pendingEvents.size() == 0) {
					// Cleared in the same locked block as the emptiness check. A concurrent
					// dispatch therefore either sees draining set and has its event taken by this
					// loop, or sees it clear and drains by itself.
					ev.machine.draining = false; // clear the flag on the way out
					break;
				}
				// Pending events are taken in the order they were dispatched.
				nextEvent = (VisualEvent) ev.machine.pendingEvents.remove(0);
			}

			final int index = nextEvent.index;

			// A non-queueable event is only kept if the current state has a
			// transition for it and none of its kind is queued yet.
			if (nextEvent.nonQueueable) {
				boolean found = false;
				final VisualState cur = ev.machine.currentState;
				for (int i = 0; i < cur.transitions.length; i++) {
					if (cur.transitions[i].eventIndex == nextEvent.index) {
						found = true;
						break;
					}
				}
				// Dropped when the current state has no transition on this event, or when one is
				// already waiting in its queue.
				if (!found || ev.machine.queues[index].queue.size() != 0) {
					continue;
				}
			}
			// Queue up events as we get them, they will be sent for traversing
			// by the processing loop.
			ev.machine.queues[index].queue.add(nextEvent);

			// Let's start processing the events now, if we're not currently
			// doing so.
			if (!ev.machine.processing) {
				// Skipped while processEvents() is already running further up this call stack.
				try {
					ev.machine.processEvents();
				} catch (RuntimeException e) {
					// An action that throws leaves neither flag set, so later dispatches still run.
					ev.machine.processing = false;
					synchronized (subLock) {
						ev.machine.draining = false;
					}
					throw e;
				}
			}
		}
	}

}
