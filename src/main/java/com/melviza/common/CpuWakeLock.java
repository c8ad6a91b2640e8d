/*
 * Keeps the CPU awake through one shared partial wake lock with a hold count. acquire and release
 * raise and lower the count, and the platform lock is taken only when the count goes from 0 to 1
 * and let go only when it returns to 0. acquireForSeconds moves a shared deadline forward and
 * starts a Timer only if none is running. ReleaseTask checks the deadline again when it fires. All
 * of this state is guarded by the static lock.
 */
package com.melviza.common;

import android.content.Context;
import android.os.PowerManager;

import java.util.Timer;

public final class CpuWakeLock {
	private int holdCount;
	private PowerManager.WakeLock wakeLock;
	private static CpuWakeLock instance;
	Timer timer;
	
	/**
	 * Shared with ReleaseTask, which takes it before reading wakeDeadline or touching timer.
	 */
	static Object lock = new Object();
	long wakeDeadline;
	
	private CpuWakeLock(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CommonCpuWakeLock");
		holdCount = 0;
	}
	
	public static CpuWakeLock getInstance(Context context) {
		synchronized (lock) {
			if (instance == null) {
				instance = new CpuWakeLock(context);
			}
			return instance;
		}
	}
	
	public final void acquireForOneSecond() {
		acquireForSeconds(1);
	}
	
	public final void acquireForSeconds(int seconds) {
		synchronized (lock) {
			long now = System.currentTimeMillis();
			// For example, a 3-second call at time 1000 sets the deadline to 4000; a later
			// 1-second call at 2000 gives 3000, so it is ignored.
			long newDeadline = now + (1000 * seconds);
			if (newDeadline > wakeDeadline) {
				wakeDeadline = newDeadline;
				
				// While a timer runs, only the deadline moves; ReleaseTask reschedules itself for
				// the remaining time and adds no second hold.
				if (timer == null) {
					acquire();
					timer = new Timer();
					timer.schedule(new ReleaseTask(this), 1000 * seconds);
				}
			}
		}
	}
	
	public final void acquire() {
		synchronized (lock) {
			holdCount++;
			if (holdCount == 1) {
				DebugLog.logWithDefaultTag("CPU", "Grabbing CPU Wakelock " + holdCount);
				wakeLock.acquire();
			} else {
				DebugLog.logWithDefaultTag("CPU", "Grabbing CPU Wakelock (already grabbed) " + holdCount);
			}
		}
	}
	
	public final void release() {
		synchronized (lock) {
			holdCount--;
			if (holdCount == 0) {
				DebugLog.logWithDefaultTag("CPU", "Releasing CPU Wakelock");
				wakeLock.release();
			} else {
				DebugLog.logWithDefaultTag("CPU", "Releasing CPU Wakelock (not yet) " + holdCount);
			}
		}
	}
}
