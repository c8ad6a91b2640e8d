package com.zalmerix.android.toolbox.vsm;

/**
 * Listener for exit from a character state.
 */
public interface CharExitListener extends CharEnterListener {
}
