package io.galritix.apiimpl.android;

final class HousekeepTask implements Runnable {
    final CloudConn conn;

    HousekeepTask(CloudConn c) {
        conn = c;
    }

    /**
     * Disconnects once idle time reaches connectTimeout. Otherwise it passes the remainder on: for
     * example, a 30000 timeout after 12000 idle passes 18000 to CloudConn.scheduleTimeout.
     */
    public final void run() {
        long delta = System.currentTimeMillis() - conn.lastSentTime;

        conn.log("[Housekeep] Idle time: " + delta);

        if (delta >= conn.connectTimeout)
            conn.disconnect();
        else
            CloudConn.scheduleTimeout(conn, conn.connectTimeout - delta);
    }
}
