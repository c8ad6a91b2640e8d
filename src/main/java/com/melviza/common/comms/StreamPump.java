/*
 * Copies bytes from one input stream to one output stream on its own thread, flushing after each
 * chunk and logging running totals with age and idle time. The constructor starts the thread and
 * waits until run() signals ready. When copying ends, by two negative reads or an IOException, the
 * pump closes its owning RelayBase under the owner's lock and closed flag, so only the first of
 * the two pumps to finish calls close().
 */
package com.melviza.common.comms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class StreamPump extends Thread
{
	private long lastReadTime;
	private InputStream input;
	private OutputStream output;
	/**
	 * Holds the text of the most recent chunk read while total is still under 50 bytes.
	 */
	private StringBuffer preview = new StringBuffer();
	private String label;
	private long startTime;
	private boolean ready;
	private Object lock = new Object();
	private int totalBytes;
	/**
	 * Recomputed by updateAges() after each read: seconds since the pump started, and seconds
	 * since the previous read.
	 */
	private long idleSeconds;
	private long ageSeconds;
	final RelayBase owner;

	StreamPump(RelayBase owner, String label, InputStream in, OutputStream out) {
        super();

        this.owner = owner;

        this.label = "XYZ:" + label;
        this.input = in;
        this.output = out;
        this.start();

        // We don't return until run() has started...
        synchronized (this.lock) {
            // The loop guards against spurious wakeups; an interrupt is ignored and waiting
            // resumes.
            while (!this.ready) {
                try {
                    this.lock.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    private void updateAges() {
        long time;
        time = System.currentTimeMillis();
        this.ageSeconds = (time - this.startTime) / 1000;
        this.idleSeconds = (time - this.lastReadTime) / 1000;
        // Resetting lastReadTime after each measurement makes idleSeconds the gap between
        // consecutive reads, so reads 2500 ms apart give 2 by integer division.
        this.lastReadTime = System.currentTimeMillis();
    }

    @Override
    public final void run() {
        int readCount;
        int total;
        byte[] buffer;

        buffer = new byte[20 * 1024];

        this.startTime = System.currentTimeMillis();

        synchronized (this.lock) {
            this.ready = true;
            this.owner.log(this.label + ": Running");
            this.lock.notifyAll();
        }

        this.lastReadTime = System.currentTimeMillis();
        try {
            total = 0;
            int readFailCount = 0;

            while (true) {
                readCount = this.input.read(buffer);
                updateAges();

                if (readCount >= 0) {
                    // A zero count is only logged, and the loop reads again.
                    if (readCount == 0) {
                        this.owner.log(this.label + "Read 0 age " + this.ageSeconds + " (" + this.idleSeconds + ")");
                    } else {
                        if (total < 50) {
                            // Only produce the tag once
                            this.preview.setLength(0);

                            for (int loop = 0; loop < readCount; loop++) {
                                this.preview.append((char) buffer[loop]);
                            }

                        }

                        // Flushing each chunk passes data on at once instead of leaving it in any
                        // buffering the output stream does.
                        this.output.write(buffer, 0, readCount);
                        this.output.flush();

                        total = total + readCount;
                        this.totalBytes = total;

                        this.owner.log(this.label + " Total: " + total + " (" + readCount + ") age " + this.ageSeconds + " (" + this.idleSeconds + ")");
                    }
                } else {
                    this.owner.log(this.label + " Read failure (" + readFailCount + ") age " + this.ageSeconds + " (" + this.idleSeconds + ")");
                    readFailCount++;

                    // The counter never resets, so the second negative read overall ends the loop:
                    // the first logs (0) and sets 1, the second logs (1), sets 2 and breaks.
                    if (readFailCount > 1) {
                        // Time to quit...
                        break;
                    }
                }
            }

            // The loop leaves only through that break, so this holds whenever no exception was
            // thrown.
            if (readCount < 0) {
                updateAges();
                this.owner.log(this.label + ": READ returned " + readCount + " age " + this.ageSeconds + " (" + this.idleSeconds + ")");
            }
        } catch (IOException ex) {
            updateAges();
            this.owner.log(this.label + ": Broken(0) age " + this.ageSeconds + " (" + this.idleSeconds + ")");
            this.owner.log(this.label + ": Broken(1)" + ex.getMessage());
        }

        // Close the relay once, whichever pump finishes first
        RelayBase relay = this.owner;
        relay.log("shutdown() called");
        // Both pumps reach this point, and closed makes only the first one call close.
        synchronized (relay.lock) {
            if (!relay.closed) {
                relay.closed = true;
                relay.close();
            }
        }
    }
}
