package com.zalmerix.android.toolbox.vsm;

/**
 * Interested parties wishing to be notified of basic messages about the state
 * machine should implement this interface.
 */
public interface TransitionWatcher {
}
