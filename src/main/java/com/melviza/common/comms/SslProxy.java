/*
 * Starts a background thread that accepts one local client and bridges it to a TLS connection.
 * startProxy returns as soon as the thread is running, giving the listening port for the client to
 * connect to, or -1 if the listening socket could not be opened. Relaying is handed to
 * SocketRelay; this thread only closes the sockets it could not hand over.
 */
package com.melviza.common.comms;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import com.melviza.common.DebugLog;

/**
 * One-shot local relay: it listens on a free port, accepts one connection within 10 s, opens a TLS
 * connection to host:port from localPort, and relays between the two sockets.
 */
public final class SslProxy
        extends Thread {
    private Object lock;
    private boolean ready;
    private ServerSocket listenSocket;
    private String host;
    private int port;
    private Socket remoteSocket;
    private Socket localSocket;
    private int localPort;
    private SocketRelay relay;

    private SslProxy(int localPort, String host, int port) {
        this.lock = new Object();
        this.localPort = localPort;
        this.host = host;
        this.port = port;
        try {
            this.listenSocket = new ServerSocket(0);
            this.start();
            // Blocks until run sets ready; an interrupt is ignored and the wait resumes. A client
            // that connects before accept is reached waits in the socket's backlog.
            synchronized (this.lock) {
                while (!this.ready) {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (IOException e) {
            // A failed listen never starts the thread, so getLocalPort reports -1.
            this.listenSocket = null;
        }
    }

    private int getLocalPort() {
        return this.listenSocket == null ? -1 : this.listenSocket.getLocalPort();
    }

    public static int startProxy(int localPort, String host, int port) {
        SslProxy proxy = new SslProxy(localPort, host, port);
        DebugLog.logWithDefaultTag("SSL", "Proxy port on: " + proxy.getLocalPort());

        return proxy.getLocalPort();
    }

    public final void run() {

        synchronized (lock) {
            ready = true;
            lock.notifyAll();
        }

        try {
            // accept gives up after 10 seconds with a SocketTimeoutException, which the catch
            // below handles like any other IOException.
            listenSocket.setSoTimeout(10000);
            this.localSocket = listenSocket.accept();
            DebugLog.logWithDefaultTag("SSL", "Connect to '" + this.host + "'/" + this.port + " from port " + this.localPort);
            SslSocketFactory factory = new SslSocketFactory();
            DebugLog.logWithDefaultTag("SSL", "Create the socket");
            // The TLS connection is bound to localPort on this side and is checked against host
            // before use.
            this.remoteSocket = factory.openSocket(this.localPort, this.host, this.port);
            DebugLog.logWithDefaultTag("SSL", "dstntSock: " + this.remoteSocket);
            DebugLog.logWithDefaultTag("SSL", "localSock: " + this.localSocket);
            this.relay = new SocketRelay("SSL", this.localSocket, this.remoteSocket);
        } catch (IOException e) {
            DebugLog.logWithDefaultTag("SSL", "Failed to do SSLProxy thing: " + e.getMessage());
            e.printStackTrace();
        }

        // The proxy takes one client, so the listening socket closes in every case.
        try {
            this.listenSocket.close();
        }
        catch (IOException e) {
        }

        // The local client is closed only when no relay took it, for example after the remote
        // connection or its handshake failed.
        if (this.relay == null && this.localSocket != null) {
            DebugLog.logWithDefaultTag("SSL", "Tearing down local socket");

            try {
                this.localSocket.close();
            }
            catch (IOException e) {
            }
        }
    }
}
