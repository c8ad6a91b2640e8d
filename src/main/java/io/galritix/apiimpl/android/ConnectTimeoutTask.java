/*
 * Posted by onConnected with a ten-second delay. If the banner has not cleared the listener's
 * token by then, it claims it under the lock, sets timedOut and reports a failed connect.
 */
package io.galritix.apiimpl.android;

final class ConnectTimeoutTask implements Runnable {
    ConnectTimeoutTask(CloudConnListener listener) {
        this.owner = listener;
    }

    public final void run() {
        boolean fired = false;
        synchronized (this.owner.lock) {
            if (this.owner.pendingTimeout != null) {
                this.owner.pendingTimeout = null;
                this.owner.timedOut = true;
                fired = true;
            }
        }
        // The report is made outside the lock.
        if (fired)
            this.owner.conn.service.reportConnectFailed();
    }

    final CloudConnListener owner;
}
