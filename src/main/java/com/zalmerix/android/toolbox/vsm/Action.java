package com.zalmerix.android.toolbox.vsm;

/**
 * This is the interface that is to be implemented by anyone wanting to insert
 * code into state entry - there is no argument or error return - this is just
 * code.
 */
public interface Action {
    /**
     * NoArgState runs this before the machine notifies its watchers.
     */
    void perform();
}
