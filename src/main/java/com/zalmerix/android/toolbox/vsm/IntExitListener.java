package com.zalmerix.android.toolbox.vsm;

/**
 * Listener for exit from an integer state.
 */
public interface IntExitListener extends IntEnterListener {
}
