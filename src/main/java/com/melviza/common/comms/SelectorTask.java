/*
 * A Runnable with a done flag, so submitters can wait for completion.
 */
package com.melviza.common.comms;

interface SelectorTask extends Runnable {

    public void markDone();
    public boolean isDone();
}
