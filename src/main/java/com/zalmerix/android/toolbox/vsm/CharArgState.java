package com.zalmerix.android.toolbox.vsm;

/**
 * This is the state type entered by char-argument events, since processNext() casts the target of
 * a char event to this class.
 */
public final class CharArgState extends VisualState implements Exitable {
	// -------------------------------------------------------------------------
	// Attributes
	// -------------------------------------------------------------------------

	/**
	 * A listener for entry into this state.
	 */
	private CharEnterListener charEnterListener;

	/**
	 * A listener for exit from this state.
	 */
	private CharExitListener charExitListener;

	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------

	protected CharArgState() {
		super(null, null);
	}

	/**
	 * This is called to enter the state.
	 * 
	 * @param arg
	 *            a char argument passed in as the queue entry.
	 */
	@Override
	public final void enter(final char arg) {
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
		final CharExitListener ael = charExitListener;

		if (ael != null) {
		}
	}

}
