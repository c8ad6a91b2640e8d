package com.zalmerix.android.toolbox.vsm;

/**
 * Listener for exit from a string state.
 */
public interface StringExitListener extends StringEnterListener {
}
