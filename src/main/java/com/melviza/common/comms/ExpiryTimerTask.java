/*
 * Timer task that runs when the earliest request expiry falls due. It re-enters scheduleExpiry
 * under the connection's handler lock, which expires the due requests and arms the next timer.
 */
package com.melviza.common.comms;

import com.melviza.common.DebugLog;
import java.util.TimerTask;

final class ExpiryTimerTask
        extends TimerTask
{
    final SocketConnection connection;

    ExpiryTimerTask(SocketConnection connection)
    {
        this.connection = connection;
    }

    public final void run() {
        synchronized(this.connection.handlersLock) {
            DebugLog.logWithDefaultTag("CONN", "Expiry Timer Pop");
            this.connection.scheduleExpiry();
        }
    }
}
