/*
 * Receives the socket events of one CloudConn. onConnected stores the connection and arms a
 * ten-second connect timeout. onFirstReply takes the server banner and cancels that timeout. On a
 * good code it marks the conn ready, switches to activity tracking, starts idle housekeeping and
 * an optional keep-alive, sends credentials, and attaches the conn to the service. pendingTimeout,
 * timedOut and lock are shared with ConnectTimeoutTask, so the lock-guarded token decides whether
 * the timeout acts. While conn.detached is set, no outcome is reported to the service.
 */
package io.galritix.apiimpl.android;

import android.content.Context;

import com.melviza.common.comms.ArgList;
import com.melviza.common.comms.ConnectionCallbacks;
import com.melviza.common.comms.KeepAliveTask;
import com.melviza.common.comms.SocketConnection;
import com.zalmerix.galritix.api.galritix_message;
import com.zalmerix.slingshot.ntl.TextStream;

final class CloudConnListener implements ConnectionCallbacks {
    /**
     * Set only after a successful banner; onClosed reports a disconnect only when it is true.
     */
    private boolean connected;
    /**
     * Non-null while a connect timeout is armed; whichever of onFirstReply and ConnectTimeoutTask
     * clears it first under lock claims the outcome.
     */
    Object pendingTimeout;
    Object lock;
    /**
     * Set by ConnectTimeoutTask when it fires before the banner; onFirstReply then skips all
     * handling except releasePending.
     */
    boolean timedOut;

    CloudConnListener(CloudConn cloudConn) {
        this.conn = cloudConn;
        this.lock = new Object();
    }

    public final Context getContext() {
        return conn.service.context;
    }

    /**
     * Clearing pendingTimeout stops the timeout task from acting later. If the timeout already
     * fired, timedOut is set and only the final releasePending call runs.
     */
    public final void onFirstReply(int code, String banner) {
        conn.log("Got Banner: " + code + " '" + banner + "'");
        synchronized (this.lock) {
            if (this.pendingTimeout != null) {
                this.pendingTimeout = null;
            }
        }

        if (!this.timedOut) {
            // The range is inclusive, so a 220 banner succeeds and a 400 banner fails.
            if (code >= 200 && code <= 399) {
                this.connected = true;
                CloudConn.markReady(conn);
                // From here on, commands and responses refresh lastSentTime through
                // ConnActivityListener.
                conn.connection.listener = conn.connectionListener;
                if (!conn.detached) {
                    conn.lastSentTime = System.currentTimeMillis();
                    // Zero delay here; HousekeepTask calls the same method with the remaining idle
                    // budget.
                    CloudConn.scheduleTimeout(this.conn, 0L);
                    // Only a persistent conn gets a keep-alive pinger, and it uses the short
                    // interval.
                    if (conn.persistent) {
                        conn.nopSender = new KeepAliveTask("GOLGICONN[" + conn.connId + "]", conn.handler, conn.connection);
                        conn.nopSender.useShortInterval();
                        conn.nopSender.schedulePing();
                        conn.log("Created nopSender: " + conn.nopSender);
                    }

                    // Credentials go out before attachConnection hands the conn to the state
                    // machine.
                    conn.sendCredentials();
                    conn.service.attachConnection();
                }
            } else if (!conn.detached) {
                conn.service.reportConnectFailed();
            }
        }
        // Runs on every path, including after a timeout or a failed banner.
        CloudConn.releasePending(conn);
    }

    public final void onConnected(SocketConnection connection) {
        conn.log("Connected to cloud");
        conn.connection = connection;
        conn.lastSentTime = System.currentTimeMillis();
        CloudConn.clearConnecting(conn);
        // A fresh token object arms the timeout; onFirstReply or ConnectTimeoutTask clears it.
        pendingTimeout = new Object();
        // If no banner clears the token within 10000 ms, the task reports a failed connect.
        conn.handler.postDelayed(new ConnectTimeoutTask(this), 10000L);

        if (!conn.detached) {
            conn.lastTime = System.currentTimeMillis();
        }
    }

    public final void onIdle(String message) {
        conn.service.pcsm.log(message);
    }

    /**
     * Only galritix_send_msg and crackle_send_msg are accepted, ignoring case. Any other command gets
     * a 400 reply.
     */
    public final void onCommand(String requestId, String command, ArgList args) {
        // The command is rejected only when it matches neither name.
        if (command.compareToIgnoreCase("galritix_send_msg") != 0 && command.compareToIgnoreCase("crackle_send_msg") != 0) {
            conn.log("Unexpected request '" + command + "' in CloudConn");
            conn.connection.sendReply(requestId, 400, "Huh?");
        } else {
            // Stays true unless decoding succeeds, so a missing payload is also logged as a
            // failure.
            boolean failed = true;
            conn.log("Incoming Galritix Message:");
            if (args == null) {
                conn.log("NO PAYLOAD");
            } else {
                TextStream stream = new TextStream();
                // The argument list is rendered to text lines so the message can decode itself
                // from the stream.
                stream.addLines(args.toString());
                galritix_message message = new galritix_message();

                try {
                    message.decode(stream);
                    conn.log("Totally decoded that message: '" + message.message_id + "'");
                    failed = false;
                    conn.apiImpl.messageFromWire(message);
                } catch (InstantiationException e) {
                    conn.log("Exploded doing decode");
                }
            }

            if (failed) {
                conn.log("******************************************");
                conn.log("******************************************");
                conn.log("Failed to decode incoming galritix_message");
                conn.log("******************************************");
                conn.log("******************************************");
            }

            // A 300 reply is sent even when decoding failed, so the peer sees acceptance either
            // way.
            conn.connection.sendReply(requestId, 300, "Ok");
        }
    }

    public final void onConnectFailed() {
        conn.log("Failed to connect to Cloud");
        CloudConn.clearConnecting(conn);
        // Unlike the banner path, there is no timeout to cancel here because onConnected never
        // ran.
        CloudConn.releasePending(conn);
        if (!conn.detached) {
            conn.service.reportConnectFailed();
        }
    }

    public final void onClosed() {
        // Byte counts are read before the connection reference is cleared.
        conn.log("Disconnected from Cloud Byte Counts: " + conn.connection.bytesRead + "/" + conn.connection.bytesWritten);
        synchronized (this.lock) {
            // After this, code that reads conn.connection sees null.
            conn.connection = null;
        }
        if (conn.nopSender != null) {
            conn.nopSender.stop();
            conn.nopSender = null;
        }
        if (!conn.detached) {
            // A connection that never got a good banner does not report a disconnect.
            if (this.connected) {
                conn.log("Send disconnected event to statemachine");
                conn.service.reportDisconnected();
            }
        }
    }

    final CloudConn conn;
}
