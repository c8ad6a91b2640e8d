package com.melviza.common;

import java.util.TimerTask;

/**
 * Fires at the first deadline. If the deadline has since moved later, it reschedules for the
 * remainder. Otherwise it drops the timer and the hold taken by acquireForSeconds.
 */
final class ReleaseTask extends TimerTask {
	final CpuWakeLock owner;
	
	ReleaseTask(CpuWakeLock wakeLock) {
		this.owner = wakeLock;
	}

	@Override
	public final void run() {
		// Re-check the deadline. It has probably been extended.
		synchronized (CpuWakeLock.lock) {
			long remaining = owner.wakeDeadline - System.currentTimeMillis();
			if (remaining > 0) {
				// We have some time left. Sleep again.
				owner.timer.schedule(new ReleaseTask(owner), remaining);
			} else {
				// Out of time, release the lock.
				owner.timer.cancel();
				owner.timer = null;
				owner.release();
			}
		}
	}
}
