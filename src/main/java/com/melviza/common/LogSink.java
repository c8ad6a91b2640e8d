/*
 * Destination for tagged log lines that can report itself suspended.
 */
package com.melviza.common;

public interface LogSink {
	void write(String tag, String logString);
	boolean isSuspended();
}
