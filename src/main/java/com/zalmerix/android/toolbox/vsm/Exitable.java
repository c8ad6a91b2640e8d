package com.zalmerix.android.toolbox.vsm;

/**
 * VisualState.exit() calls this on its exitHandler before notifying the machine.
 */
public interface Exitable {
	/**
	 * Called when the machine is about to exit the state.
	 */
	void exit();
}
