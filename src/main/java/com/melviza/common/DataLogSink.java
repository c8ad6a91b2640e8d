/*
 * Routes LogSink writes into its DataLog's queue and reports suspension from the owner's
 * suspendUntil time.
 */
package com.melviza.common;

final class DataLogSink implements LogSink {
	final DataLog dataLog;
	
	DataLogSink(DataLog owner) {
		this.dataLog = owner;
	}
	
	@Override
	public final void write(String tag, String value) {
		dataLog.enqueue(tag, value);
	}

	@Override
	public final boolean isSuspended() {
		return (dataLog.suspendUntil != 0) && (System.currentTimeMillis() > dataLog.suspendUntil);
	}
}
