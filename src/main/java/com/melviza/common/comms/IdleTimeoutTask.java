/*
 * Runs after the idle timeout passes with no complete incoming message. It reports the idle
 * reason, then closes the connection at once without waiting for queued output.
 */
package com.melviza.common.comms;

import java.util.TimerTask;

final class IdleTimeoutTask extends TimerTask {

    final SocketConnection connection;

    IdleTimeoutTask(SocketConnection connection)
    {
        this.connection = connection;
    }

    public final void run() {
        this.connection.callbacks.onIdle("connection idle timeout");
        this.connection.requestClose("idle timeout", false);
    }
}
