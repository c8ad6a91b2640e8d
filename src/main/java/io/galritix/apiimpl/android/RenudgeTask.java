/*
 * Runnable that logs and asks apiImpl to process its outgoing queue again through nudgeQueue.
 */
package io.galritix.apiimpl.android;

final class RenudgeTask implements Runnable {
    RenudgeTask(GalritixAPIAndroidImpl apiImpl) {
        this.impl = apiImpl;
    }

    public final void run() {
        GalritixAPIAndroidImpl.logMessage("Re-Nudge");
        this.impl.nudgeQueue();
    }

    final GalritixAPIAndroidImpl impl;
}
