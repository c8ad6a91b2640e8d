package com.zalmerix.android.toolbox.vsm;

/**
 * Listener for entry into a character state.
 */
public interface CharEnterListener {
}
