package com.zalmerix.android.toolbox.vsm;

/**
 * Listener for entry into a string state.
 */
public interface StringEnterListener {
}
