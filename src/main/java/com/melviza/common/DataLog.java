/*
 * Singleton recorder of tagged lines. log splits multi-line values into trimmed, non-empty lines.
 * It echoes each line to DebugLog, or to the Android log when useAndroidLog is set, and then
 * queues it with a timestamp. When a tracker is set, lines tagged DiscreteUserAction are also sent
 * as analytics events. The queue is bounded, and each enqueue wakes one thread waiting on
 * queueLock.
 */
package com.melviza.common;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.StringTokenizer;
import java.util.Vector;

public final class DataLog {
	private EasyTracker tracker;
	
	private long lastActivityTime = 0;
	private long timeoutMillis = 1800000;
	private int maxEntries = 100000;
	private Context context;
	long suspendUntil = 0;
	
	private Object queueLock = new Object();
	private Vector pendingEntries = new Vector();
	private boolean ready = false;
	private boolean useAndroidLog = false;
	private String fileExtension = ".dlog";
	private LogSink sink;
	private static DataLog instance = null;

	private static Object instanceLock = new Object();
	
	private DataLog() {
		lastActivityTime = System.currentTimeMillis();
		ready = false;
		sink = new DataLogSink(this);
	}
	
	/**
	 * The second null check inside the lock means two racing first callers still create only one
	 * instance.
	 */
	private static DataLog getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new DataLog();
					instance.context = null;
				}
			}
		}
		return instance;
	}

	public static void log(String tag, String value) {
		// For example, "a\n  \nb " logs "a" and then "b"; the blank middle line is dropped after
		// trimming.
		if (value.indexOf("\n") != -1) {
			StringTokenizer st = new StringTokenizer(value, "\n");
			while (st.hasMoreTokens()) {
				String s = st.nextToken().trim();
				if (s.length() != 0) {
					log(tag, s);
				}
			}
		} else {
			DataLog inst = getInstance();
			if (inst != null) {
				EasyTracker tracker = inst.tracker;
				String line = tag + ": " + value;
				if (!inst.useAndroidLog) {
					DebugLog.logWithDefaultTag("DATALOG", line);
				} else {
					Log.i("DATALOG", line);
				}
				inst.enqueue(tag, value);
				
				if (tracker != null) {
					// Exact, case-sensitive tag match; other tags are only logged and queued.
					if (tag.compareTo("DiscreteUserAction") == 0) {
						tracker.send(MapBuilder.createEvent("UserAction", value, null, null).build());
					}
				}
			}
		}
	}
	
	/**
	 * Entries are stamped with the enqueue time in epoch milliseconds. Past maxEntries the oldest
	 * entry is dropped. notify wakes one thread waiting on queueLock.
	 */
	final void enqueue(String tag, String value) {
		long now = System.currentTimeMillis();
		synchronized (queueLock) {
			pendingEntries.add(now + ": " + tag + ": " + value);
			// On the 100001st entry, the oldest one at index 0 is removed, and Vector shifts the
			// rest down.
			if (pendingEntries.size() > maxEntries) {
				pendingEntries.remove(0);
			}
			queueLock.notify();
		}
	}
}
