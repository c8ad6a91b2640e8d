package com.melviza.common.comms;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.melviza.common.DebugLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

/**
 * Exposes one RFCOMM connection as a loopback TCP port. A local client connects to the returned
 * port, and traffic is then relayed to the remote device.
 */
public final class BluetoothBridge extends Thread {
	
	/** The remote device we are connected to. */
	private BluetoothDevice device;
	
	/** The UUID for the server to which we want to connect. */
	private UUID uuid;
	
	private ServerSocket serverSocket;
	private Socket localSocket;
	private BluetoothSocket btSocket;
	private BtTcpConnection connection;
	
	private BluetoothBridge(BluetoothDevice device, UUID uuid) {
		this.device = device;
		this.uuid = uuid;
		
		try {
			// Port 0 picks a free port, and binding to loopback limits clients to this device. The
			// thread starts only if binding succeeded.
			serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			start();
		} catch (IOException e) {
			serverSocket = null;
		}
	}
	
	public static int startBridge(BluetoothDevice device, String uuid) {
		UUID idUUID = UUID.fromString(uuid);
		BluetoothBridge newBridge = new BluetoothBridge(device, idUUID);
		// Returns -1 when the listening socket could not be created.
		return (newBridge.serverSocket == null) ? -1 : newBridge.serverSocket.getLocalPort();
	}
	
	@Override
	public final void run() {
		boolean failed = false;
		try {
			// Setting TO says how long it waits for the accept to return.
			DebugLog.logWithDefaultTag("COMMS-BT", "Setting BluetoothListenr timeout");
			// accept throws after 10 seconds without a local client, which ends the bridge.
			serverSocket.setSoTimeout(10000);
			
			localSocket = serverSocket.accept();
			DebugLog.logWithDefaultTag("COMMS-BT", "Bluetooth client received local TCP connect");
			
			// Bluetooth is opened only after a local client arrives, so an unused port never
			// starts a radio connection.
			btSocket = device.createRfcommSocketToServiceRecord(uuid);
			DebugLog.logWithDefaultTag("COMMS-BT", "Bluetooth client created socket");
			
			btSocket.connect();
			DebugLog.logWithDefaultTag("COMMS-BT", "Bluetooth connected");
			
			connection = new BtTcpConnection("COMMS", localSocket, btSocket);
		} catch (IOException e) {
			DebugLog.logWithDefaultTag("COMMS-BT", "Failed to do BluetoothClient thing: " + e.getMessage());
			e.printStackTrace();
			failed = true;
		}

		try {
			// The bridge takes one local client, so the listening socket closes in every case.
			serverSocket.close();
			// On any failure the local client and the Bluetooth socket are disconnected.
			if (failed && localSocket != null) {
				localSocket.close();
				localSocket = null;
			}
			if (failed && btSocket != null) {
				btSocket.close();
			}
		} catch (IOException e) {
			DebugLog.log("Failed to close local sock: " + e.getMessage());
		}
	}

}
