/*
 * Thread that closes its CloudProxy's remote socket, if one is set, and ignores any close error.
 */
package com.melviza.common.comms;

import java.io.IOException;

final class SocketCloser extends Thread {
	final CloudProxy owner;
	SocketCloser(CloudProxy cloudProxy) {
		this.owner = cloudProxy;
	}

	@Override
	public final void run() {
		if (owner.remoteSocket != null) {
			try {
				owner.log("CLosing distant socket from thread");
				owner.remoteSocket.close();
			} catch (IOException ex) {
			}
		}
	}
}
