package com.zalmerix.android.toolbox.vsm;

/**
 * Listener for entry into an integer state.
 */
public interface IntEnterListener {
}
