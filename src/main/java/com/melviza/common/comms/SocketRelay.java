/*
 * Joins two already connected sockets by starting a pair of StreamPumps, left input to right
 * output and right input to left output, and closes both sockets when asked.
 */
package com.melviza.common.comms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketRelay extends RelayBase
{
	private Socket rightSocket;
	private Socket leftSocket;
	private String tag;
	private boolean failed;
	private Object closeLock = new Object();

	/**
	 * Both sockets must be connected; the constructor returns only once both pump threads are
	 * running.
	 */
	public SocketRelay(String tag, Socket left, Socket right) {
		super(tag);
		this.tag = tag;

		// Init
		this.leftSocket = left;
		this.rightSocket = right;

		// Get the I/O Streams
        try {
            InputStream in1 = left.getInputStream();
            OutputStream out1 = left.getOutputStream();
            InputStream in2 = right.getInputStream();
            OutputStream out2 = right.getOutputStream();

            // Start!
            super.log(" LEFT: " + in1 + "--->" + out2);
            super.log("RIGHT: " + out1 + "<---" + in2);
            super.startPumps(in1, out1, in2, out2);
        } catch (IOException ex) {
            // If any stream getter throws, no pumps are started and the relay stays idle.
            failed = true;
        }
    }

	@Override
	public final void close()
	{
        log("close() called from somewhere");
        // closeLock serialises close() calls; each socket close is tried on its own, so a failure
        // on the left still lets the right close.
        synchronized (closeLock) {
            // Lock to avoid closes from both pumps...
            try {
                log("close leftSock");
                this.leftSocket.close();
            } catch (IOException ex) {
            }

            try {
                log("close rightSock");
                this.rightSocket.close();
            } catch (IOException ex) {
            }

            this.rightSocket = null;
            this.leftSocket = null;
            failed = true;
            super.log("All closes complete");
        }
    }
}
