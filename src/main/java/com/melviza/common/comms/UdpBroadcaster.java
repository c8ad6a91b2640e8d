/*
 * Sends queued packets over its datagram channel with broadcast enabled. flushPending drains the
 * queue under queueLock and encodes each payload into the reused 1024-byte buffer. If a send
 * fails, the error is logged and that packet is dropped. It then clears queued and updates the
 * key's interest through the selector registry.
 */
package com.melviza.common.comms;

import com.melviza.common.DebugLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.Vector;

public final class UdpBroadcaster {
	private ByteBuffer buffer = ByteBuffer.allocate(1024);
	DatagramChannel channel;
	Transport transport;
	private Vector pending = new Vector();
	private boolean queued;
	private Object queueLock = new Object();
	private SelectorThread selectorRegistry;
	private SelectionKey selectionKey;

	public final void flushPending() {
		// With no channel, nothing happens and the queue is left as it is.
		if (channel != null) {
			synchronized (queueLock) {
				while (pending.size() > 0) {
					UdpPacket packet = (UdpPacket) pending.remove(0);
					try {
						channel.socket().setBroadcast(true);
						buffer.clear();
						// getBytes encodes with the platform default charset.
						buffer.put(packet.payload.getBytes());
						buffer.put((byte) 0);
						// flip sets the limit to the bytes written, so only the payload and its
						// zero terminator are sent.
						buffer.flip();
						channel.send(buffer, new InetSocketAddress(packet.host,
								packet.port));
					} catch (IOException e) {
						DebugLog.logWithDefaultTag("COMMS", "Cannot sebd UDP packet: " + e.getMessage());
					}
				}

				queued = false;
				selectorRegistry.updateInterest(selectionKey, true, false, false);
			}
		}
	}
}
