/*
 * Sends periodic nop commands over a SocketConnection from a Handler. schedulePing posts the first
 * run 10 seconds out, and each run sends one nop with a 60-second timeout. Its KeepAliveResponse
 * posts the next run after intervalSeconds, which keeps the chain going. stop sets a flag that
 * both run and the response check under lock, so nothing further is sent or posted.
 */
package com.melviza.common.comms;

import android.os.Handler;
import com.melviza.common.DebugLog;

public final class KeepAliveTask
        implements Runnable {
    private String tag;
    Object lock;
    Handler handler;
    private SocketConnection connection;
    boolean stopped;
    private int sequence;
    private long lastPopTime;
    long lastReplyTime;
    long sentTime;
    /**
     * Seconds between a reply and the next nop: 45 by default, 20 after useShortInterval.
     */
    int intervalSeconds;

    public KeepAliveTask(String tag, Handler handler, SocketConnection connection) {
        this.lock = new Object();
        this.stopped = false;
        this.sequence = 1;
        this.lastPopTime = 0L;
        this.lastReplyTime = 0L;
        this.intervalSeconds = 45;
        this.tag = tag;
        this.handler = handler;
        this.connection = connection;
    }

    final void log(String str) {
        DebugLog.logWithDefaultTag(this.tag, str);
    }

    public final void useShortInterval() {
        this.intervalSeconds = 20;
    }

    public final void schedulePing() {
        synchronized(this.lock) {
            if (!this.stopped) {
                this.handler.postDelayed(this, 10000);
            }
        }
    }

    public final void stop()
    {
        synchronized(this.lock) {
            this.stopped = true;
        }
    }

    public final void run() {

        int sequenceNumber;

        synchronized(this.lock) {
            if (!this.stopped) {
                long now = System.currentTimeMillis();
                long timeSince = now - this.lastPopTime;
                long totalTimeSince = now - this.lastReplyTime;

                // Before the first pop both gaps are logged as -1. After that they are whole
                // seconds since the last pop and since the last reply.
                if (this.lastPopTime == 0)
                    timeSince = totalTimeSince = -1;
                else {
                    timeSince /= 1000;
                    totalTimeSince /= 1000;
                }
                this.lastPopTime = now;
                this.log("NOP pop " + timeSince + " (" + totalTimeSince + ")");
                this.sentTime = System.currentTimeMillis();

                sequenceNumber = this.sequence++;

                String tag;
                // Pads the sequence number to three digits, so 7 gives 007 and 42 gives 042. From
                // 1000 on, the tag grows to four digits.
                if (sequenceNumber < 10)
                    tag = "00" + sequenceNumber;
                else if (sequenceNumber < 100)
                    tag = "0" + sequenceNumber;
                else
                    tag = String.valueOf(sequenceNumber);

                this.log("Sending NOP '" + tag + "'");
                this.connection.sendCommand("nop", tag, new KeepAliveResponse(this), 60000);
            }
        }
    }
}
