/*
 * Joins a local TCP socket to a Bluetooth socket by handing their four streams to the inherited
 * startPumps. close shuts both sockets under closeLock so that concurrent calls don't interleave.
 * It ignores close errors, drops both references and marks the connection closed.
 */
package com.melviza.common.comms;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class BtTcpConnection extends RelayBase {
	private Socket socket;
	private BluetoothSocket btSocket;
	private boolean socketsClosed;
	private Object closeLock = new Object();
	
	public BtTcpConnection(String tag, Socket socket, BluetoothSocket btSocket) {
		super(tag);
		this.socket = socket;
		this.btSocket = btSocket;
		
		try {
			InputStream localIn = socket.getInputStream();
			OutputStream localOut = socket.getOutputStream();
			InputStream remoteIn = btSocket.getInputStream();
			OutputStream remoteOut = btSocket.getOutputStream();
			
			startPumps(localIn, localOut, remoteIn, remoteOut);
		} catch (IOException e) {
			// If any stream cannot be obtained, no pumps start and the connection is only marked
			// closed.
			socketsClosed = true;
		}
	}
	
	@Override
	public final void close() {
		synchronized (closeLock) {
			try {
				socket.close();
			} catch (IOException ioException) {}
			
			try {
				btSocket.close();
			} catch (IOException ioException) {}
			
			socket = null;
			btSocket = null;
			socketsClosed = true;
		}
	}
}
