package com.melviza.common.comms;

import com.melviza.common.DebugLog;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;

final class ConnectTask
    implements SelectorTask
{
	ConnectionCallbacks listener;
	boolean useSsl;
	int localPort;
	String host;
	int port;
	SelectionKey key;
    final SelectorThread owner;
	/**
	 * Set by markDone() after run() returns; a synchronous submit waits until this reads true.
	 */
	private boolean done;

	ConnectTask(SelectorThread owner, ConnectionCallbacks rec, int local, String host, int port, boolean ssl)
	{
		this.owner = owner;
		this.listener = rec;
		this.localPort = local;
		this.host = host;
		this.port = port;
		this.useSsl = ssl;
	}

    @Override
    public final void markDone() {
        this.done = true;
    }

    @Override
    public final boolean isDone() {
        return this.done;
    }

    @Override
    public final void run() {
        SocketChannel channel = null;
        try {
            DebugLog.logWithDefaultTag("COMMS", "Connecting to '" + this.host + "' " + this.port + (this.useSsl ? " using SSL" : "") + " (local port: " + this.localPort + ")");
            boolean connected;

            channel = SocketChannel.open();
            // Non-blocking mode makes connect() return at once, usually false, instead of stalling
            // the selector thread.
            channel.configureBlocking(false);

            InetSocketAddress address;
            if (this.useSsl) {
                // Start a local proxy to the remote end and connect to it
                int localPort = SslProxy.startProxy(this.localPort, this.host, this.port);
                address = new InetSocketAddress("127.0.0.1", localPort);
            } else {
                // Bind locally...
                if (this.localPort != 0) {
                    channel.socket().bind(new InetSocketAddress(this.localPort));
                }
                address = new InetSocketAddress(this.host, this.port);
            }

            connected = channel.connect(address);
            if (!connected) {
                DebugLog.logWithDefaultTag("COMMS", "Async Connect");
                // Connect pending... register for wakeup on this event...
                this.key = channel.register(this.owner.selector, SelectionKey.OP_CONNECT, this.listener);

            } else {
                DebugLog.logWithDefaultTag("COMMS", "Sync Connect");
                // Already connected...
                Socket s = channel.socket();
                SocketConnection conn = new SocketConnection(this.owner, s, this.listener);
                this.key = conn.key;

            }
        } catch (IOException ex) {
            // A null key is what SelectorThread.connect() reads as failure and turns into
            // onConnectFailed().
            this.key = null;
        } catch (UnresolvedAddressException ex) {
            DebugLog.logWithDefaultTag("COMMS", "Failed to resolve '" + this.host + "'");
            this.key = null;
        } finally {
            // A failed attempt closes the channel it opened.
            if (this.key == null && channel != null) {
                try {
                    channel.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
