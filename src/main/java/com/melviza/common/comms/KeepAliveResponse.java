/*
 * Handles the result of one keep-alive nop. Unless the task was stopped, it logs the round-trip
 * time and posts the task again after its interval, so every outcome, including expiry and close
 * failures, schedules the next ping.
 */
package com.melviza.common.comms;

final class KeepAliveResponse
        implements ResponseHandler {

    final KeepAliveTask keepAlive;

    KeepAliveResponse(KeepAliveTask task) {
        this.keepAlive = task;
    }

    public final void onResponse(int rc, String tag, ArgList args) {
        synchronized(this.keepAlive.lock) {
            if (!this.keepAlive.stopped) {
                long time = System.currentTimeMillis() - this.keepAlive.sentTime;
                String id = "ZZZ";
                // Only 2xx and 3xx codes carry an echoed id; any other code, such as the 490
                // expiry, is logged as ZZZ.
                if (rc >= 200 && rc <= 399) {
                    id = args.next();
                    if (id == null) {
                        id = "YYY";
                    }
                }
                keepAlive.log("NOP returned: " + rc + " in " + time + " milliseconds for '" + id + "'");
                keepAlive.log("Queueing next nop for " + keepAlive.intervalSeconds + " seconds from now");
                this.keepAlive.handler.postDelayed(this.keepAlive, this.keepAlive.intervalSeconds * 1000);
                this.keepAlive.lastReplyTime = System.currentTimeMillis();
            }
        }
    }
}
