package com.melviza.common.comms;

import com.melviza.common.DebugLog;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Vector;

/**
 * Runs one NIO selector and is the only thread that touches it. Other threads hand work over as
 * SelectorTasks, which it runs between select calls.
 */
public final class SelectorThread extends Thread
{
	private boolean started;
	private Object startLock = new Object();
	private volatile boolean stopped;
	private Object taskLock = new Object();
	private Vector tasks = new Vector();
	private long threadId;
    String label = null;
    Selector selector;

    /**
     * Starts the thread and returns only once run() has recorded its thread id. Until then
     * submitTask could not tell which thread is the selector thread.
     */
    public SelectorThread() {
        try {
            this.selector = Selector.open();
        } catch (IOException ex) {
            DebugLog.logWithDefaultTag("COMMS", "Failed to create the selector: " + ex.getMessage());
            this.selector = null;
        }
        this.start();
        synchronized (this.startLock) {
            while (!started) {
                try {
                    this.startLock.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Runs every queued task while holding taskLock, then wakes all waiters. A submitter blocked
     * in submitTask then sees its task marked done.
     */
    private void runPendingTasks() {
        synchronized (this.taskLock) {
            while (this.tasks.size() > 0) {
                SelectorTask st = (SelectorTask) this.tasks.remove(0);
                st.run();
                st.markDone();
            }
            this.taskLock.notifyAll();
        }
    }

    /**
     * Tasks from the selector thread itself run inline, because queuing them would wait on this
     * same thread; so do all tasks once the thread is stopped. From other threads the task is
     * queued, and wakeup() makes a blocked select return so the queue gets drained.
     */
    private void submitTask(SelectorTask task, boolean async) {
        boolean sameThread;
        sameThread = Thread.currentThread().getId() == this.threadId || this.stopped;
        if (sameThread) {
            // No need to pass the work on...
            task.run();
            task.markDone();
        } else {
            // Send the task the the selector thread for processing...
            synchronized (this.taskLock) {
                this.tasks.add(task);
                this.selector.wakeup();

                // We may return before the task has been processed...
                if (async) {
                    return;
                }

                // Wait for the task to be completed...
                while (true) {
                    if (task.isDone()) {
                        break;
                    }
                    try {
                        this.taskLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    }

    /**
     * Switches the socket's channel to non-blocking, which register requires. On IOException the
     * result is null and nothing is registered.
     */
    public final SelectionKey register(SocketConnection conn) {
        SelectionKey key = null;
        try {
            SocketChannel channel;
            channel = conn.socket.getChannel();

            channel.configureBlocking(false);
            key = channel.register(this.selector, SelectionKey.OP_READ, conn);
        } catch (IOException ex) {
        }

        return key;
    }

    /**
     * Blocks until the connect task has run on the selector thread, so ct.key is filled in on
     * return. A null key means the attempt failed at once, and onConnectFailed is the only failure
     * signal the receiver gets.
     */
    public final SelectionKey connect(
            ConnectionCallbacks receiver,
            int localPort,
            String remoteHost,
            int remotePort,
            boolean useSsl)
    {
        ConnectTask ct;

        ct = new ConnectTask(this, receiver, localPort, remoteHost, remotePort, useSsl);
        this.submitTask(ct, false);

        // Did we get a connect request
        if (ct.key == null) {
            // We failed, cause the callback to be called now...
            receiver.onConnectFailed();
        }

        return ct.key;
    }

    /**
     * Ends run() once the tasks already queued, such as a close, have run.
     */
    public final void shutdown() {
        synchronized (this.taskLock) {
            this.stopped = true;
            this.selector.wakeup();
        }
    }

    /**
     * Asynchronous: the caller may return before the interest ops or the close have been applied.
     */
    protected final void updateInterest(SelectionKey key, boolean settingRead, boolean settingWrite, boolean closing) {
        InterestTask task;

        task = new InterestTask(this, key, settingRead, settingWrite, closing);
        this.submitTask(task, true);
    }

    @Override
    public final void run() {
        int loop;
        Iterator it;

        DebugLog.logWithDefaultTag("COMMS", "Select thread started");
        // Must be set before started is published, because the constructor's caller may submit
        // tasks straight away.
        this.threadId = Thread.currentThread().getId();
        synchronized (this.startLock) {
            this.started = true;
            this.startLock.notifyAll();
        }

        try {
            while (!this.stopped) {
                // Drains tasks queued before this select. Their wakeup may already have been
                // consumed.
                this.runPendingTasks();

                // The 60 s timeout makes the loop recheck stopped even when no channel is ready.
                this.selector.select(60000);

                // Do the stuff that select brought us...
                this.runPendingTasks();
                for (loop = 0; loop < 2; loop++) {
                    it = this.selector.selectedKeys().iterator();
                    while (it.hasNext()) {
                        SelectionKey sKey;

                        sKey = (SelectionKey) it.next();
                        // The selector never clears its selected-key set itself. A key that is not
                        // removed would be reported again on the next pass.
                        it.remove();

                        // Is this a valid key?
                        if (!sKey.isValid()) {
                            // No longer a valid key...
                            DebugLog.logWithDefaultTag("COMMS", "sKey from selector is not valid");
                        } else {

                            // Determine what conditions this event includes
                            boolean isAccept = sKey.isAcceptable();
                            boolean isConnect = sKey.isConnectable();
                            boolean isRead = sKey.isReadable();
                            boolean isWrite = sKey.isWritable();

                            // Accept and connect events end with continue, so read and write
                            // handling is skipped for that key.
                            if (isAccept) {
                                try {
                                    sKey.attachment();

                                    // Accept the new connection; nothing further is done with it
                                    ServerSocketChannel servChannel = (ServerSocketChannel) sKey.channel();
                                    ServerSocket servSocket = servChannel.socket();
                                    servSocket.accept();

                                } catch (IOException ex) {
                                    DebugLog.logWithDefaultTag("COMMS", "Failed to accept new connection: " + ex.getMessage());
                                }
                                continue;
                            } else if (isConnect) {
                                DebugLog.logWithDefaultTag("COMMS", "A connectable");
                                ConnectionCallbacks conn;

                                // The attachment here is the ConnectionCallbacks that ConnectTask
                                // registered with OP_CONNECT.
                                conn = (ConnectionCallbacks) sKey.attachment();
                                try {
                                    // Finish the pending connection...
                                    SocketChannel channel;

                                    channel = (SocketChannel) sKey.channel();
                                    if (channel.isConnectionPending()) {
                                        channel.finishConnect();
                                    }

                                    //transfer connection to new client socket...
                                    Socket s = channel.socket();

                                    // From here the socket is handled through the SocketConnection
                                    // built on it.
                                    new SocketConnection(this, s, conn);

                                } catch (IOException ex) {
                                    DebugLog.logWithDefaultTag("COMMS", "Failed to connect new connection");
                                    // A connect that fails here is reported as one that fails at once.
                                    conn.onConnectFailed(); // We failed to connect ...
                                    sKey.cancel();
                                }
                                continue;

                            } else if (isRead) {
                                Object sObject;
                                sObject = sKey.attachment();

                                if (sObject instanceof SocketConnection) {
                                    // Process a read
                                    SocketConnection connection = (SocketConnection) sObject;
                                    connection.onReadable();
                                } else if (sObject instanceof UdpBroadcaster) {
                                    UdpBroadcaster bc = (UdpBroadcaster) sObject;
                                    // DatagramChannel.receive drops whatever part of a datagram
                                    // does not fit. Anything over 256 bytes is lost.
                                    ByteBuffer recvBuf = ByteBuffer.allocate(256);
                                    try {
                                        bc.channel.receive(recvBuf);
                                        // The received datagram is not passed on
                                        recvBuf.array();
                                    } catch (IOException ex) {
                                        DebugLog.logWithDefaultTag("COMMS", "readPossible() UdpSocket - failed with exception: " + ex.getMessage());
                                    }
                                } else {
                                    DebugLog.logWithDefaultTag("COMMS", "Unhandled readable");
                                }
                            }

                            // Not chained to the read branch, so one key can be both read and
                            // written in a single pass.
                            if (isWrite) {
                                Object sObject;
                                sObject = sKey.attachment();
                                if (sObject instanceof SocketConnection) {
                                    // Process a write
                                    SocketConnection connection = (SocketConnection) sObject;
                                    connection.onWritable();
                                } else if (sObject instanceof UdpBroadcaster) {
                                    UdpBroadcaster bc = (UdpBroadcaster) sObject;
                                    bc.flushPending();
                                } else {
                                    DebugLog.logWithDefaultTag("COMMS", "Unhandled writable");
                                }
                            }
                        }
                    }
                }
            }
            // Tasks queued before the stop still run.
            this.runPendingTasks();
        } catch (IOException ex) {
            DebugLog.logWithDefaultTag("COMMS", "IOException in select thread: " + ex.getMessage());
        }
    }
}
