package com.melviza.common.comms;

import com.melviza.common.SortKeyed;

/**
 * expiryTime is creation time plus timeout in milliseconds: created at 1000 with 60000 gives
 * 61000. Its negation is the sort key, so SegmentSorter, which places larger keys first, puts the
 * earliest expiry first.
 */
final class PendingRequest
        implements SortKeyed {
    final SocketConnection owner;
    public String tag;
    public String command;
    public ResponseHandler handler;
    public long expiryTime;

    PendingRequest(SocketConnection owner, String tag, String command, ResponseHandler handler, int timeout) {
        this.owner = owner;
        this.tag = tag;
        this.command = command;
        this.handler = handler;
        this.expiryTime = (System.currentTimeMillis() + timeout);
    }

    public final long getSortKey() {
        return -expiryTime;
    }
}
