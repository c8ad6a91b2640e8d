package com.zalmerix.android.toolbox.vsm;

/**
 * This is the interface that is to be implemented by anyone wanting to insert
 * code into state exit - there is no argument or error return - this is just
 * code.
 */
public interface ExitAction extends Action {
}
