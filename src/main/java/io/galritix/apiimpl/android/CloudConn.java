/*
 * Manages one relay connection attempt, numbered by connId, and the flags that describe it.
 * connect() builds a RelayConfig and takes one of three routes: a Bluetooth bridge port on
 * loopback, a local proxy port on loopback, or a direct socket to the relay host. Each route
 * reports a failed local port through the relay listener. pendingCount, guarded by lock, counts
 * outstanding attempts, and releasePending wakes waiters when it reaches zero. The static helpers
 * take the instance as an argument and change its flags, and scheduleTimeout posts HousekeepTask
 * on the service handler. isConnected() is true only while a connection is set, ready is true and
 * the object has not been detached.
 */
package io.galritix.apiimpl.android;

import android.os.Handler;

import com.melviza.common.DebugLog;
import com.melviza.common.comms.BluetoothBridge;
import com.melviza.common.comms.CloudProxy;
import com.melviza.common.comms.ConnectionListener;
import com.melviza.common.comms.KeepAliveTask;
import com.melviza.common.comms.RelayConfig;
import com.melviza.common.comms.SelectorThread;
import com.melviza.common.comms.SocketConnection;
import com.zalmerix.galritix.api.galritix_message;

public class CloudConn {

	/**
	 * Set when an attempt starts and cleared by clearConnecting; while it is true, connect() will
	 * not start a second attempt.
	 */
	boolean 						connecting;
	boolean 						ready;
	boolean 						persistent;
	boolean							detached;
	/**
	 * Timeout in milliseconds, fixed in the constructor: 120000 for persistent connections and
	 * 5000 otherwise. setPersistent does not change it later.
	 */
	long							connectTimeout;
	
	/**
	 * Guarded by lock: connect() increments it and releasePending decrements it.
	 */
	int							pendingCount;
	long						lastSentTime;

	GalritixService 						service;
	GalritixAPIAndroidImpl					apiImpl;
	int 								connId;
	long								lastTime;
	KeepAliveTask						nopSender;
	Object 								lock = new Object();
	
	// Comms objects
	private CloudConnListener 			callback = new CloudConnListener(this);
	ConnectionListener					connectionListener = new ConnActivityListener(this);
	Handler handler;
	private RelayConfig						relay;
	private SelectorThread				selectorThread;
	SocketConnection					connection;
	private RegisterCallback			registerCallback;
	private ProjectIdCallback 			projectIdCallback;

	public CloudConn(GalritixService serviceLink, SelectorThread selectorThread,
			int connId) {
		this.service = serviceLink;
		this.apiImpl = serviceLink.apiImpl;
		this.selectorThread = selectorThread;
		this.connId = connId;
        this.handler = serviceLink.svcHandler;
        // Persistence starts from the impl's ephemeral flag as it stands when this object is
        // built.
        this.persistent = apiImpl.shouldUsePersistentConn();
        this.connectTimeout = persistent ? 120000L : 5000L;
	}

	// Schedules a timeout check; a delay of 0 uses the default connection timeout
	static void scheduleTimeout(CloudConn conn, long delay) {
		// A detached object or one with no connection gets no housekeeping task posted.
		if (!conn.detached && conn.connection != null) {
			// For example, a delay of 0 on a persistent connection posts after 120000 ms, while a
			// delay of 3000 posts after 3000 ms whatever the mode.
			long delayMs = delay == 0L ? conn.connectTimeout : delay;
			conn.handler.postDelayed(new HousekeepTask(conn), delayMs);
		}
	}
	 
	final void log(String s) {
		DebugLog.log("GOLGICONN", "["+connId+"] " + s);
	}

	static boolean clearConnecting(CloudConn conn) {
		conn.connecting = false;
		return false;
	}

	// Wakes up waiters once no connection attempt is pending any more
	static void releasePending(CloudConn conn) {
		synchronized (conn.lock) {
			// Pre-decrement: with two attempts pending, the first call leaves 1 and the second
			// reaches 0 and notifies. notifyAll must run inside the synchronized block, because
			// Java throws IllegalMonitorStateException otherwise.
			if (--conn.pendingCount == 0) {
				conn.lock.notifyAll();
			}
		}
	}

	static boolean markReady(CloudConn conn) {
		conn.ready = true;
		return true;
	}
	
	public void connect() {
		log("Attempting to connect");
		// If a connection already exists or an attempt is under way, this call only logs.
		if ((connection == null) && (!connecting)) {
			synchronized (lock) {
				pendingCount++;
			}
			connecting = true;
            // A fresh RelayConfig is built on each attempt from the impl's current host, so a host
            // changed through setOption applies to the next attempt.
            relay = new RelayConfig(selectorThread, service.apiImpl.getGalritixHost(), callback, '\0');

            if (relay.device != null) {
                // Connect through a local bridge port
                int bridgePort = BluetoothBridge.startBridge(relay.device, relay.deviceAddress);
                // A non-positive port means the bridge did not start, so failure is reported
                // through the listener instead of connecting.
                if (bridgePort <= 0) {
                    relay.listener.onConnectFailed();
                } else {
                    // Plain connection to the loopback bridge port, with local port 0.
                    relay.selectorThread.connect(relay.listener, 0, "127.0.0.1", bridgePort, false);
                }
            } else if (relay.alternateHost != null) {
                // Connect through a local proxy port
                relay.statusCallback = CloudProxy.create(relay.selectorThread, relay.localPort, relay.alternateHost, relay.useSsl);
                // The proxy route uses the listen port of the CloudProxy just created, and a
                // non-positive value is treated as failure.
                int proxyPort = relay.statusCallback.getListenPort();
                if (proxyPort <= 0) {
                    relay.listener.onConnectFailed();
                } else {
                    // This route connects with listenerAdapter rather than listener and logs the
                    // selection key that connect returns.
                    DebugLog.log("Selection Key for CCP: " + relay.selectorThread.connect(relay.listenerAdapter, 0, "127.0.0.1", proxyPort, false));
                }
            } else {
                // The direct route uses the relay's own local port, host, remote port and SSL
                // setting.
                relay.selectorThread.connect(relay.listener, relay.localPort, relay.host, relay.remotePort, relay.useSsl);
            }
		}
	}
	
	public void detach() {
		// Only sets the flag. After this, isConnected() reports false and scheduleTimeout posts
		// nothing, but the socket is not closed here.
		this.detached = true;
	}

	public void disconnect() {
		if (connection != null)
			connection.disconnect("disconnected");
	}
	
	public SocketConnection getConn() {
		return this.connection;
	}
	
	public boolean isConnected() {
		if (connection != null && ready && !detached) {
			log("isConnected(): TRUE");
			return true;
		} else {
			log("isConnected(): FALSE");
			return false;
		}
	}
	
	public void reportDataUsage() {
		reportDataUsage("");
	}
	
	public void reportDataUsage(String msg) {
		synchronized (lock) {
			// -1 stands for "no connection", so the log tells that case apart from zero bytes.
			int r = (connection==null) ? -1 : connection.bytesRead;
			int w = (connection==null) ? -1 : connection.bytesWritten; 
			log(msg + "  Data Usage Read: " + r);
			log(msg + " Data Usage Write: " + w);
		}
	}
	
	public void sendCredentials() {
        // If any of the three credentials is missing, no callbacks are created.
        if (service.devKey == null ||
				service.appKey == null ||
				service.instId == null) {
			return;
		}

		registerCallback = new RegisterCallback(this);
		projectIdCallback = new ProjectIdCallback(this);
	}

	public boolean sendGalritixMessage(galritix_message gm) {
		// Each message gets its own callback object. The boolean it returns is what nudgeQueue
		// uses to decide whether to keep sending.
		SendMessageCallback cb = new SendMessageCallback(this, gm);
		return cb.send();
    }
	
	public void setPersistent(boolean persist) {
		log("Setting persistent to :"+(persist ? "TRUE" : "FALSE"));

		this.persistent = persist;
		
		// Turning persistence off stops and drops the keep-alive task. Turning it on does not
		// start one here.
		if (!persistent && nopSender != null) {
			log("Quenching nopSender: " + nopSender);
			nopSender.stop();
			nopSender = null;
		}
	}

}
