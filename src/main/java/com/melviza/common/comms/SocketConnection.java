/*
 * Runs a line-based command protocol over a socket channel driven by a SelectorThread. sendCommand
 * tags each outgoing command and files a PendingRequest. onReadable splits incoming bytes into
 * lines, answers nop and quit itself, hands other commands to the callbacks and matches responses
 * to requests by tag. Requests stay sorted by expiry under handlersLock, so one Timer can fail due
 * requests with 490, and closing fails the rest with 499. Output collects in outBuffer under
 * writeLock until onWritable flushes it.
 */
package com.melviza.common.comms;

import com.melviza.common.CpuWakeLock;
import com.melviza.common.DebugLog;
import com.melviza.common.Segment;
import com.melviza.common.SegmentSorter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Timer;

public final class SocketConnection {

    private static final int IDLE_TIMEOUT_SECONDS = 60;

    private static final String TAG = "CONN";

    /**
     * Unsorted list of outstanding requests. pendingByTag indexes the same objects by tag, and
     * pendingSorted is a copy re-sorted after every change so that index 0 always expires first.
     */
    private ArrayList pending;
    private Hashtable<String,PendingRequest> pendingByTag;
    private PendingRequest[] pendingSorted;
    private int firstResponseCode;

    private Timer expiryTimer;
    /**
     * Expiry time the armed timer targets, or 0 when none is armed; sortPending compares each new
     * head against it.
     */
    private long nextExpiry;
    private Timer idleTimer;
    /**
     * Seconds without a complete message before IdleTimeoutTask closes the connection; 0 disables
     * the idle timer.
     */
    private int idleTimeoutSeconds;

    public ConnectionListener listener;
    ConnectionCallbacks callbacks;

    public Socket socket;
    private SocketChannel channel;
    public SelectionKey key;

    Object handlersLock = new Object();
    private Object writeLock = new Object();
    private ByteBuffer outBuffer;
    private ByteBuffer inBuffer;
    /**
     * Accumulates received bytes, and inUsed counts how many are held. Between reads, the only
     * bytes held are an unfinished line moved to the front. The array starts at one byte and
     * doubles as needed.
     */
    private byte[] inBytes;
    private int inUsed;

    private boolean responseLine;
    private int responseCode;
    private String responseTag;
    private ArgList args;

    /**
     * Set by a line ending in a backslash. The lines that follow are collected as arguments until
     * a line holding only a dot arrives.
     */
    private boolean continuation;

    private int nextTagId;
    private String tag;
    private String command;

    private String remoteAddress;
    private int remotePort;

    private SelectorThread selector;
    private CpuWakeLock wakeLock;

    public boolean closed;
    public boolean closing;
    public int bytesRead;
    public int bytesWritten;
    /**
     * True from the first enqueue until onWritable drains the buffer, so the selector is told
     * about new output only once per batch.
     */
    private boolean writePending;

    /**
     * Registers with the selector before onConnected, so a command sent from that callback already
     * has a key for enqueue to update; then starts the idle timer.
     */
    SocketConnection(SelectorThread selector, Socket socket, ConnectionCallbacks callbacks) {
        this.pending = new ArrayList();
        this.args = new ArgList();
        this.nextTagId = 1;
        this.idleTimeoutSeconds = IDLE_TIMEOUT_SECONDS;
        this.pendingSorted = new PendingRequest[0];
        this.pendingByTag = new Hashtable();
        this.outBuffer = ByteBuffer.allocateDirect(1024);
        this.inBuffer = ByteBuffer.allocateDirect(1024);
        this.inBytes = new byte[1];
        this.inUsed = 0;
        this.selector = selector;
        this.socket = socket;
        this.callbacks = callbacks;
        this.remoteAddress = socket.getInetAddress().getHostAddress();
        this.remotePort = socket.getPort();
        this.wakeLock = CpuWakeLock.getInstance(callbacks.getContext());
        this.channel = socket.getChannel();
        this.key = selector.register(this);
        callbacks.onConnected(this);
        this.resetIdleTimer();
    }

    /**
     * Completes the request for tag: it removes the request from both indexes, re-sorts, and calls
     * its handler, passing an empty ArgList in place of null. The handler runs while handlersLock
     * is held.
     */
    private void deliverResponse(String tag, int code, String reason, ArgList args) {
        synchronized(this.handlersLock) {
            PendingRequest wrapper = this.pendingByTag.remove(tag);
            if (wrapper != null) {
                this.pending.remove(wrapper);
                this.sortPending();
                if (args == null)
                    args = new ArgList();
                wrapper.handler.onResponse(code, reason, args);
                return;
            }
            DebugLog.logWithDefaultTag(TAG, "No wrapper for '" + tag + "'"); // this can happen if a command times out
        }
    }

    /**
     * Setting closed first makes scheduleExpiry fail every pending request with 499, and makes
     * enqueue, onReadable and onWritable return early. Both callers set closing beforehand, so
     * resetIdleTimer here only cancels the idle timer.
     */
    private void shutdown(String info) {
        DebugLog.logWithDefaultTag(TAG, "doShutdown() - start: '" + info + "'");

        if (!closed) {
            closed = true;

            scheduleExpiry();
            resetIdleTimer();

            // The selector thread closes the socket after cancelling its key: a close from another
            // thread would cancel the key while the selector thread reads it.
            selector.updateInterest(key, false, false, true);

            callbacks.onClosed();

            outBuffer = null;
            inBuffer = null;
        }
    }

    /**
     * Appends the UTF-8 bytes to outBuffer under writeLock; output for a closed connection is
     * dropped silently.
     */
    private void enqueue(String str){
        byte[] bytes;
        try {
            bytes = str.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e){
            bytes = str.getBytes();
        }

        synchronized(this.writeLock) {
            if (closed)
                return;

            if (!writePending) {
                selector.updateInterest(key, true, true, false);
                writePending = true;
            }

            // If we haven't got enough space, make more.
            int remaining = outBuffer.capacity() - outBuffer.position();
            // Doubles the capacity until the bytes fit. At position 900 of 1024, adding 300 bytes
            // needs 1200, so the buffer grows to 2048.
            for (int needed = bytes.length; remaining < needed; remaining = outBuffer.capacity() - outBuffer.position()) {
                ByteBuffer larger = ByteBuffer.allocateDirect(outBuffer.capacity() * 2);
                outBuffer.flip();
                larger.put(outBuffer);
                outBuffer = larger;
            }

            outBuffer.put(bytes, 0, bytes.length);
        }
    }

    /**
     * Rebuilds pendingSorted from the list and sorts it with SegmentSorter by negated expiry, so
     * index 0 expires first.
     */
    private void sortPending() {
        this.pendingSorted = ((PendingRequest[]) this.pending.toArray(new PendingRequest[0]));
        PendingRequest[] sorted = this.pendingSorted;

        int segmentCount = sorted.length;
        ArrayList segments = new ArrayList();
        if (segmentCount > 1) {
            SegmentSorter.addSegment(segments, 0, segmentCount);
            while (segments.size() > 0) {
                Segment s = (Segment) segments.remove(0);
                SegmentSorter.sortAndSplit(segments, sorted, s.start, s.length);
            }
        }

        // Re-arms the timer when none is armed or the new head falls due sooner. For example, with
        // the timer armed for 61000, a request expiring at 31000 forces a reschedule.
        if ((this.nextExpiry == 0) || (this.pendingSorted.length > 0) && (this.pendingSorted[0].expiryTime < this.nextExpiry))
            scheduleExpiry();
    }

    /**
     * On a closed connection, fails every pending request with 499; each deliverResponse removes
     * the head, so the loop ends. Otherwise arms a single Timer for the earliest expiry. The
     * expiry timer calls this when it fires, so the next request is armed in turn.
     */
    final void scheduleExpiry() {
        if (this.expiryTimer != null) {
            this.expiryTimer.cancel();
            this.expiryTimer = null;
        }
        this.nextExpiry = 0;

        if (this.closed) {
            synchronized(this.handlersLock) {
                while (this.pendingSorted.length > 0)
                    deliverResponse(this.pendingSorted[0].tag, 499, "Closed", null);
            }
        }
        else {
            long now = System.currentTimeMillis();
            while (this.pendingSorted.length > 0 && this.nextExpiry == 0) {
                // nextExpiry is set before expiring so that removing the expired heads does not
                // make sortPending re-enter this method, since the remaining requests expire no
                // earlier. It then returns to 0 so the loop examines the new head.
                this.nextExpiry = this.pendingSorted[0].expiryTime;
                long delay = this.nextExpiry - now;
                if (delay <= 0) {
                    expireRequests();
                    this.nextExpiry = 0;
                }
                else {
                    // Each arming creates a new Timer, which the next call cancels at its top;
                    // when the task pops, it re-enters this method.
                    this.expiryTimer = new Timer();
                    this.expiryTimer.schedule(new ExpiryTimerTask(this), delay);
                }
            }
        }
    }

    /**
     * Restarts the idle countdown. It runs at construction and after every complete non-blank
     * message. It also runs when closing, where only the cancel takes effect because closing is
     * already set.
     */
    private void resetIdleTimer() {
        if (this.idleTimer != null) {
            this.idleTimer.cancel();
            this.idleTimer = null;
        }
        if (!this.closing && this.idleTimeoutSeconds != 0) {
            this.idleTimer = new Timer();
            this.idleTimer.schedule(new IdleTimeoutTask(this), 1000 * this.idleTimeoutSeconds);
        }
    }

    /**
     * Fails every request whose expiry has passed with 490, earliest first. Each delivery removes
     * the head, so the loop stops at the first unexpired request or at an empty list.
     */
    final void expireRequests() {
        long now = System.currentTimeMillis();
        while (this.pendingSorted.length > 0 && this.pendingSorted[0].expiryTime <= now) {
            DebugLog.logWithDefaultTag(TAG, "Expiring '" + this.pendingSorted[0].command + "'");
            deliverResponse(this.pendingSorted[0].tag, 490, "Expired", null);
        }
    }

    /**
     * Graceful close: output already queued is written before the connection shuts.
     */
    public final void disconnect(String str) {
        requestClose(str, true);
    }

    /**
     * Registers the handler before writing, so a fast reply finds its tag. On a closed connection,
     * the handler gets 497 at once and nothing is sent.
     */
    public final void sendCommand(String command, String args, ResponseHandler handler, int timeoutMS) {

        if (this.closed) {
            handler.onResponse(497, "AlreadyClosed", new ArgList());
            return;
        }

        StringBuffer sb = new StringBuffer();
        String str = "" + this.nextTagId++;
        // Builds 0x followed by the decimal id, left-padded with zeros to eight digits: id 1 gives
        // 0x00000001 and id 255 gives 0x00000255.
        String strTAG = "0x00000000".substring(0, 10 - str.length()) + str;
        DebugLog.logWithDefaultTag(TAG, "TAG: '" + strTAG + "'");
        synchronized(this.handlersLock) {
            DebugLog.logWithDefaultTag(TAG, "Add handler for tag '" + strTAG + "'");
            PendingRequest wrapper = new PendingRequest(this, strTAG, command, handler, timeoutMS);
            this.pending.add(wrapper);
            this.pendingByTag.put(strTAG, wrapper);
            this.sortPending();
        }

        sb.append(strTAG + " ");
        sb.append(command);
        if (args != null)
            sb.append(" " + args);
        sb.append("\n");
        enqueue(sb.toString());

        if (sb.length() > 32)
            DebugLog.logWithDefaultTag(TAG, "Wrote '" + sb.toString().substring(0, 31) + "[...]'");
        else
            DebugLog.logWithDefaultTag(TAG, "Wrote '" + sb.toString() + "'");
    }

    /**
     * Returns at once if the connection is already closed, or if a graceful close is already under
     * way. A graceful request with output still queued leaves the shutdown to onWritable once the
     * buffer drains. Otherwise, including every non-graceful request, shutdown runs now.
     */
    public final void requestClose(String info, boolean now) {
        if (this.closed || this.closing && now)
            return;

        this.closing = true;
        // With closing set, resetIdleTimer cancels the idle timer and arms no new one.
        resetIdleTimer();
        if (this.writePending && now) {
            // let the pending output drain first; the close follows once it is written
            selector.updateInterest(key, false, true, false);
        } else {
            shutdown("via shutdown(): '" + info + "'");
        }
    }

    public final void sendReply(String tag, int code, String str) {
        enqueue((tag.length() == 0 ? tag : tag + " ") + code + " " + str);
        enqueue("\n");
    }

    /**
     * Called when the channel has data. It reads once into inBuffer, appends the bytes to inBytes
     * and handles every complete line, keeping any partial line for the next call. End of stream
     * or an IOException closes the connection without waiting for queued output.
     */
    public final void onReadable() {
        if (this.closed)
            return;

        try {
            int bytesRead = channel.read(inBuffer);

            if (bytesRead < 0) {
                DebugLog.logWithDefaultTag(TAG, "readPossible() end of stream, closing");
                requestClose("read failed(1)", false);
                return;
            }

            this.bytesRead += bytesRead;

            this.inBuffer.flip();

            // possible that existing data does not fit with the data we're about to retrieve
            // double memory, resize, and copy as needed
            if (this.inUsed + bytesRead > this.inBytes.length) {
                int needed = this.inUsed + bytesRead;
                int newSize = this.inBytes.length * 2;
                while (newSize < needed)
                    newSize *= 2;

                byte[] temp = inBytes;
                inBytes = new byte[newSize];
                System.arraycopy(temp, 0, inBytes, 0, this.inUsed);
            }

            try {
                this.inBuffer.get(inBytes, this.inUsed, bytesRead);
                this.inBuffer.clear();
                int lineStart = 0;
                // Scans only the new bytes for CR or LF. Each one ends the line that starts at
                // lineStart, which may begin in bytes carried over from earlier reads.
                for (int p = 0; p < bytesRead; p++) {
                    if (inBytes[inUsed + p] != '\r' && inBytes[inUsed + p] != '\n') {
                        continue;
                    }

                    // A CR LF pair yields an empty second line, which is skipped like any other
                    // empty line, though the wake lock is still taken.
                    int lineLength = this.inUsed + p - lineStart;

                    this.wakeLock.acquireForOneSecond();

                    parseLine:
                    if (lineLength > 0) {
                        String str;
                        try {
                            str = new String(inBytes, lineStart, lineLength, "UTF-8");
                        }
                        catch (UnsupportedEncodingException e) {
                            // if UTF-8 doesnt work, at least try the default
                            str = new String(inBytes, lineStart, lineLength);
                        }

                        // Inside a continuation, every line except a lone dot becomes another
                        // argument; the dot ends the message.
                        if (continuation) {
                            if (str.compareTo(".") == 0)
                                continuation = false;
                            else
                                args.add(str);
                        }
                        else {
                            responseLine = false;
                            responseCode = -1;
                            responseTag = "";
                            args.reset();

                            continuation = str.endsWith("\\");
                            if (continuation)
                                str = str.substring(0, str.length() - 1);

                            String remainder = str;
                            StringTokenizer tokenizer = new StringTokenizer(remainder);
                            String token;
                            // A line holding only whitespace is not dispatched and does not reset
                            // the idle timer.
                            if (tokenizer.countTokens() == 0)
                                break parseLine;

                            token = tokenizer.nextToken();
                            // remainder keeps the text after each consumed token, so the arguments
                            // keep their original spacing.
                            remainder = remainder.substring(remainder.indexOf(token) + token.length());
                            this.tag = token.toLowerCase();
                            // The check runs after lowercasing, so 0X also marks a tag. A line
                            // without a tag has an empty tag, and its first token is the command.
                            if (this.tag.startsWith("0x")) {
                                if (tokenizer.countTokens() == 0)
                                    break parseLine;
                                token = tokenizer.nextToken();
                                remainder = remainder.substring(remainder.indexOf(token) + token.length());
                                this.command = token.toLowerCase();
                            } else {
                                this.command = this.tag;
                                this.tag = "";
                            }

                            // A three-digit command from 100 to 999 marks a response. For example,
                            // 0x00000001 200 Ok 001 gives code 200, response tag Ok and the single
                            // argument 001.
                            if (this.command.length() == 3) {
                                try {
                                    responseCode = Integer.valueOf(this.command);
                                    if (responseCode >= 100 && responseCode <= 999)
                                         responseLine = true;
                                }
                                catch (NumberFormatException exception) {
                                }
                            }
                            if (responseLine) {
                                // A code with no token after it is handled as a command named by
                                // the code, not as a response.
                                if (!tokenizer.hasMoreTokens()) {
                                    responseLine = false;
                                }
                                else {
                                    token = tokenizer.nextToken();
                                    remainder = remainder.substring(remainder.indexOf(token) + token.length());
                                    this.responseTag = token;
                                }
                            }
                            String commandArguments = null;
                            if (tokenizer.hasMoreTokens()) {
                                token = tokenizer.nextToken();
                                commandArguments = remainder.substring(remainder.indexOf(token));
                            }
                            if (commandArguments != null)
                                this.args.add(commandArguments);
                        }

                        if (!continuation) {
                            wakeLock.acquire();
                            resetIdleTimer();
                            if (!responseLine) {

                                if (!closed) {

                                    if (listener != null)
                                        listener.onCommand();

                                    DebugLog.logWithDefaultTag(TAG, "Command: '" + command + "'");

                                    // nop and droid_nop are answered here with 200 Ok plus the
                                    // first argument, or XXX when there is none. quit is answered
                                    // and then closed gracefully, so the reply is written before
                                    // the shutdown.
                                    if (command.compareToIgnoreCase("nop") == 0 || command.compareToIgnoreCase("droid_nop") == 0) {
                                        String token = args.next();
                                        if (token == null)
                                            token = "XXX";
                                        DebugLog.logWithDefaultTag(TAG, "Process NOP " + token);
                                        sendReply(tag, 200, "Ok " + token);
                                    }
                                    else if (command.compareToIgnoreCase("quit") == 0) {
                                        DebugLog.logWithDefaultTag(TAG, "Process QUIT");
                                        sendReply(tag, 200, "Ok");
                                        requestClose("quit", true);
                                    }
                                    else {
                                        callbacks.onCommand(tag, command, args);
                                    }

                                    DebugLog.logWithDefaultTag(TAG, "Command '" + command + "' complete");

                                    wakeLock.acquireForSeconds(1);
                                }
                            } else {
                                if (listener != null)
                                    listener.onResponse();

                                String strTag = tag;
                                int rc = responseCode;
                                String strRspTag = responseTag;
                                ArgList parsed = args;
                                DebugLog.logWithDefaultTag(TAG, "Response with RC: " + rc + " and tag: '" + strTag + "'");

                                // Only the first response with a positive code reaches
                                // onFirstReply.
                                if (firstResponseCode <= 0) {
                                    firstResponseCode = rc;
                                    callbacks.onFirstReply(firstResponseCode, strRspTag);
                                }

                                // Untagged responses carry an empty tag, which no pending request
                                // uses, so deliverResponse only logs them.
                                if (strTag != null)
                                    deliverResponse(strTag, rc, strRspTag, parsed);
                            }

                            wakeLock.release();
                        }
                    }

                    // the next line starts after this line terminator
                    lineStart = this.inUsed + p + 1;
                }

                // finished processing - now fix up the read buffer for next time

                this.inUsed += bytesRead;

                // are there leftovers we need to carry over to next read
                if (this.inUsed == lineStart)
                    this.inUsed = 0;
                // move the unfinished line to the start of the buffer
                else if (lineStart != 0) {
                    // Moves the unfinished tail to the front. After reading abc, LF, de, lineStart
                    // is 4 and inUsed is 6, so de is copied down and inUsed becomes 2.
                    int pD = 0;
                    for (; lineStart != this.inUsed; lineStart++) {
                        inBytes[pD++] = inBytes[lineStart];
                    }
                    this.inUsed = pD;
                }
            }
            catch (IndexOutOfBoundsException exception) {
                DebugLog.logWithDefaultTag(TAG, "readPossible(): Exception while reading - " + exception.getMessage());
            }
        }
        catch (IOException exception) {
            DebugLog.logWithDefaultTag(TAG, "readPossible(): Exception while reading from socket - " + exception.getMessage());
            requestClose("read failed(2)", false);
        }
    }

    /**
     * Called when the channel accepts data; it writes as much of outBuffer as the channel takes,
     * under writeLock. A full drain clears the buffer, notifies the selector, ends writePending
     * and completes any pending graceful close. A partial write copies the unsent bytes into a
     * fresh buffer, positioned after them and ready for more enqueues.
     */
    public final void onWritable() {
        if (this.closed)
            return;

        synchronized(this.writeLock) {
            int limit = this.outBuffer.limit();
            int position = this.outBuffer.position();

            this.outBuffer.flip();
            try
            {
                this.bytesWritten += channel.write(outBuffer);

                if (this.outBuffer.remaining() == 0) {
                    outBuffer.clear();
                    selector.updateInterest(key, true, false, false);
                    writePending = false;
                    if (closing) {
                        shutdown("write exhausted");
                    }
                }
                else {
                    ByteBuffer newBuffer = ByteBuffer.allocateDirect(outBuffer.capacity());
                    newBuffer.put(outBuffer);
                    outBuffer = newBuffer;
                }
            }
            catch (IOException exception) {
                DebugLog.logWithDefaultTag(TAG, "writePossible(): " + exception.getMessage());
                // A failed write closes the connection without waiting, since the queued output
                // cannot be flushed.
                requestClose("write failed", false);
            }
        }
    }
}
