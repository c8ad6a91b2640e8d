package com.zalmerix.android.toolbox.vsm;

/**
 * This class extends the base VisualState to allow string state listeners to
 * be registered for this one state. It overrides enter(String) and exit().
 */
public final class StringArgState extends VisualState implements Exitable {
	// -------------------------------------------------------------------------
	// Attributes
	// -------------------------------------------------------------------------

	/**
	 * A listener for entry into this state.
	 */
	private StringEnterListener stringEnterListener;

	/**
	 * A listener for exit from this state.
	 */
	private StringExitListener stringExitListener;

	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------

	protected StringArgState() {
		// This is the state type entered by String-argument events, since processNext() casts the
		// target of a String event to this class.
		super(null, null);
	}

	/**
	 * This is called to enter the state.
	 * 
	 * @param arg
	 *            a string argument passed in as the queue entry.
	 */
	@Override
	public final void enter(final String arg) {
		// Passes the argument on so the machine can notify its watchers. A null argument is passed
		// through unchanged.
		super.enter(arg);
	}

	/**
	 * This is called to exit the state.
	 */
	@Override
	public final void exit() {
		// Overrides VisualState.exit(), so the exitHandler call and machine.stateExited() there
		// are not reached for this state.
		final StringExitListener ael = stringExitListener;

		if (ael != null) {
		}
	}

}
