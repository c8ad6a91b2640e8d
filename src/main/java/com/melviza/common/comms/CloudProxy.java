/*
 * Relays one local client through a remote host. The constructor opens a loopback listener on a
 * free port, starts the thread and blocks until the thread signals ready; getListenPort then
 * returns that port, or -1 if the listener could not open. The thread accepts one local client and
 * connects to selectorThread's label on 443 with TLS or 80 without. It sends "[C]" plus the
 * service key and reads fixed 5-byte replies until "[X]" arrives, after which both sockets go to a
 * SocketRelay. onLocalClosed closes the remote side on a separate thread.
 */
package com.melviza.common.comms;

import com.melviza.common.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class CloudProxy extends Thread {
	private int localPort;
	private String host;
	private Socket localSocket;
	Socket remoteSocket;
	private String serviceKey;
	private long connectedAt;
	private ServerSocket listener;
	private boolean useTls;
	private SocketRelay relay;
	private int listenPort;
	private Object lock = new Object();
	private boolean ready;
	private int remotePort;

	private CloudProxy(SelectorThread selectorThread, int localPort,
			String serviceKey, boolean useTls) {
		this.localPort = localPort;
		this.serviceKey = serviceKey;
		this.useTls = useTls;

		this.host = selectorThread.label;

		if (useTls) {
			remotePort = 443;
		} else {
			remotePort = 80;
		}

		try {
			listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			listenPort = listener.getLocalPort();
			start();
			// Loops on the ready flag so that an interrupt or a spurious wakeup cannot end the
			// wait before run has started.
			while (true) {
				synchronized (lock) {
					if (ready == true) {
						break;
					}

					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		} catch (IOException e) {
			// If the listener fails, no thread starts and the constructor returns without waiting.
			listener = null;
		}
	}

	public static CloudProxy create(SelectorThread selectorThread,
			int localPort, String serviceKey, boolean useTls) {
		return new CloudProxy(selectorThread, localPort, serviceKey, useTls);
	}

	/**
	 * The close happens on a new SocketCloser thread, so this returns without waiting for it.
	 */
	public final void onLocalClosed() {
		log("localConnClosed()");
		(new SocketCloser(this)).start();
	}

	final void log(String text) {
		DebugLog.logWithDefaultTag("CCP", "[" + listenPort + "] " + text);
	}

	public final int getListenPort() {
		return (listener == null) ? -1 : listener.getLocalPort();
	}

	@Override
	public final void run() {
		boolean failed = false;
		// Signalled before accept, so the constructor returns and the caller can connect to the
		// port being accepted on.
		synchronized (this.lock) {
			this.ready = true;
			this.lock.notifyAll();
		}

		try {
			// accept gives up after 10 seconds by throwing a timeout, which is an IOException and
			// so reaches the failure path.
			listener.setSoTimeout(10000);
			localSocket = listener.accept();

			log("Connect to '" + this.host + "'/" + this.remotePort
					+ " from port " + this.localPort);

			if (useTls) {
				SslSocketFactory factory = new SslSocketFactory();
				remoteSocket = factory.openSocket(localPort, host, remotePort);
			} else {
				remoteSocket = new Socket(host, remotePort, null, localPort);
			}

			log("Ok, connected");
			connectedAt = System.currentTimeMillis();

			InputStream in = remoteSocket.getInputStream();
			OutputStream out = remoteSocket.getOutputStream();

			// With a 60-second read timeout, a silent server raises an IOException instead of
			// blocking forever.
			remoteSocket.setSoTimeout(60000);
			out.write(("[C]" + serviceKey + "\r\n").getBytes());
			out.flush();

			log("Wait for response");

			while (true) {
				byte[] action = new byte[5];
				int r = 0;
				int remaining = action.length;
				// A read may return fewer bytes than asked; for example, 2 then 3 bytes take
				// remaining from 5 to 3 to 0. A negative result means end of stream.
				while (r >= 0 && remaining > 0) {
					r = in.read(action, (action.length - remaining), remaining);
					log("Read returned " + r);
					if (r > 0) {
						remaining -= r;
					}
				}
				if (r < 0) {
					// Read fail, we're done...
					log("Read failed");
					localSocket.close();
					localSocket = null;
					failed = true;
					break;
				}
				String reply = new String(action, "UTF-8");
				log("Read: '" + reply + "'");
				// "[X]" ends the loop with the link kept; "[N]" is echoed back and the loop reads
				// again; any other 5 bytes are ignored.
				if (reply.compareTo("[X]\r\n") == 0) {
					out.write("[X]\r\n".getBytes());
					out.flush();
					break;
				}
				if (reply.compareTo("[N]\r\n") == 0) {
					out.write("[N]\r\n".getBytes());
					out.flush();
				}

				// Checked only after each full reply; for example, a reply arriving 31 seconds
				// after connecting fails the handshake.
				if (System.currentTimeMillis() - connectedAt > 30000) {
					log("Pseudo-connect failed");
					localSocket.close();
					localSocket = null;
					failed = true;
					break;
				}
			}

			// Skipped when a failure above has already closed and nulled the local socket.
			if (localSocket != null && remoteSocket != null) {
				log("Lets create the shufflePair");
				relay = new SocketRelay("CCP", localSocket, remoteSocket);
				log("shufflePair created");

				synchronized (lock) {
					try {
						// Pauses up to one second before the thread finishes; an interrupt ends
						// the pause early.
						lock.wait(1000);
					} catch (InterruptedException ex) {
					}
				}
			}
		} catch (IOException e) {
			log("Failed to do CloudProxy thing: " + e.getMessage());
			e.printStackTrace();
			failed = true;
		}
		// The listener takes one client, so it closes in every case. On failure the local client
		// is closed so it sees the disconnect, and the remote end is closed too.
		try {
			listener.close();
			if (failed && localSocket != null) {
				log("Tear down localSock");
				localSocket.close();
				localSocket = null;
			}
			if (failed && remoteSocket != null) {
				remoteSocket.close();
			}
		} catch (IOException e) {
			log("Failed to close local sock: " + e.getMessage());
		}

		log("Thread complete");
	}
}
