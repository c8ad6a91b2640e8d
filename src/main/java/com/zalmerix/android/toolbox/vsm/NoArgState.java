package com.zalmerix.android.toolbox.vsm;

/**
 * This class extends the base VisualState for states entered without an
 * argument. It runs an entry action when entered, registers itself with its
 * machine on construction, and provides the methods to define default
 * forwarding and transitions into this state.
 */
public final class NoArgState extends VisualState implements Exitable {
	// -------------------------------------------------------------------------
	// Attributes
	// -------------------------------------------------------------------------

	/**
	 * The machine this state belongs to.
	 */
	private VisualStateMachine machine;
	/**
	 * The action performed on entry into this state.
	 */
	private Action action;
	/**
	 * The action associated with exiting this state.
	 */
	private ExitAction exitAction;

	// -------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------

	/**
	 * Creates the state and registers it with the machine.
	 * 
	 * @param machine
	 *            container of this thing
	 * @param name
	 *            name of the state, NON-NULL
	 * @param actionp
	 *            action performer associated with the entry into this state.
	 */
	private NoArgState(final VisualStateMachine machine, final String name,
			final Action actionp) {
		super(machine, name);
		// Registers this state as its own Exitable for VisualState.exit().
		exitHandler = this;
		this.machine = machine;
		action = actionp;
		exitAction = null;

		// Register this thing with the machine.
		machine.addState(this);
	}

	/**
	 * Creates the state and registers it with the machine.
	 * 
	 * @param machine
	 *            container of this thing
	 * @param name
	 *            name of the state, NON-NULL
	 * @param actionp
	 *            action performer associated with the entry into this state.
	 * @param x
	 *            unused.
	 */
	public NoArgState(VisualStateMachine machine, String name, Action actionp,
			byte x) {
		// The value of x is ignored. It only selects this public overload.
		this(machine, name, actionp);
	}

	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------

	/**
	 * This is called to enter the state; runs the entry action first.
	 */
	@Override
	public final void enter() {
		// action must be non-null. It runs before the machine's watchers are told, with the
		// machine already in this state, and anything it dispatches is handled after this step.
		action.perform();
		super.enter();
	}

	/**
	 * Makes the given state forward to this one by default.
	 * 
	 * @param from
	 *            the state that will forward to this state.
	 */
	public final void setDefault(VisualState from) {
		// Makes from a pass-through, so processNext() on it ignores its transitions.
		from.defaultState = this;
	}

	/**
	 * Adds a transition from the given state to this state, taken on the
	 * given event.
	 * 
	 * @param from
	 *            the state the transition leaves from.
	 * @param event
	 *            the event that triggers the transition.
	 */
	public final void addTransition(VisualState from, NoArgEvent event) {
		// The event's index and display name are copied at this point.
		final Transition b = new Transition(event, this);
		from.transitionList.add(b);
		// The array is rebuilt on each add so processNext() reads a plain array. The order of
		// addition sets the priority among transitions out of from.
		from.transitions = (Transition[]) from.transitionList
				.toArray(new Transition[0]);
	}

	/**
	 * This is called to exit the state.
	 */
	@Override
	public final void exit() {
		// Overrides VisualState.exit(), so the exitHandler call and machine.stateExited() there
		// are not reached for this state.
		if (exitAction != null) {
		}
	}

}
