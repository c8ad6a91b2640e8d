package com.melviza.common.comms;

import com.melviza.common.DebugLog;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Owns the two pumps. lock and closed ensure close runs only once, whichever pump ends first.
 */
public abstract class RelayBase
{
	private String tag;
	private StreamPump leftToRight;
	private StreamPump rightToLeft;
	boolean closed = false;
    Object lock = new Object();

	RelayBase(String tag) {
		this.tag = tag;
	}

	/**
	 * Each StreamPump constructor starts its thread and waits until it runs.
	 */
	public final void startPumps(InputStream in1, OutputStream out1, InputStream in2, OutputStream out2) {
		// Left to Right
		this.leftToRight = new StreamPump(this, "L2R", in1, out2);
		this.rightToLeft = new StreamPump(this, "R2L", in2, out1);
	}

	final void log(String text) {
		DebugLog.logWithDefaultTag(this.tag, text);
	}

	/**
	 * Called under lock at most once from the pumps.
	 */
	public abstract void close();
}
