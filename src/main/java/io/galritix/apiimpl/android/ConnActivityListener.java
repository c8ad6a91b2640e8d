/*
 * Refreshes the conn's lastSentTime on each command or response, so HousekeepTask measures idle
 * time from the latest traffic.
 */
package io.galritix.apiimpl.android;

import com.melviza.common.comms.ConnectionListener;

final class ConnActivityListener implements ConnectionListener {
    ConnActivityListener(CloudConn cloudConn) {
        this.conn = cloudConn;
    }

    public final void onCommand() {
        this.conn.lastSentTime = System.currentTimeMillis();
    }

    public final void onResponse() {
        this.conn.lastSentTime = System.currentTimeMillis();
    }

    final CloudConn conn;
}
