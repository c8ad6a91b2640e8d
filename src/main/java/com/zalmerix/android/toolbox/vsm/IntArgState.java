package com.zalmerix.android.toolbox.vsm;

/**
 * This class extends the base VisualState to allow int state listeners to be
 * registered for this one state. It overrides enter(int) and exit().
 */
public final class IntArgState extends VisualState implements Exitable {

	// -------------------------------------------------------------------------
	// Attributes
	// -------------------------------------------------------------------------

	/**
	 * A listener for entry into this state.
	 */
	private IntEnterListener intEnterListener;

	/**
	 * A listener for exit from this state.
	 */
	private IntExitListener intExitListener;

	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------

	protected IntArgState() {
		// This is the state type entered by int-argument events, since processNext() casts the
		// target of an int event to this class.
		super(null, null);
	}

	/**
	 * This is called to enter the state.
	 * 
	 * @param arg
	 *            an int argument passed in as the queue entry.
	 */
	@Override
	public final void enter(final int arg) {
		// Passes the argument on so the machine can notify its watchers.
		super.enter(arg);
	}

	/**
	 * This is called to exit the state.
	 */
	@Override
	public final void exit() {
		// Overrides VisualState.exit(), so the exitHandler call and machine.stateExited() there
		// are not reached for this state.
		final IntExitListener ael = intExitListener;

		if (ael != null) {
		}
	}
}
