/*
 * Socket factory for Apache HttpClient and for SslProxy that makes TLS sockets from one
 * SSLContext, built on first use with the platform's default key and trust managers. Every path
 * that returns a connected socket first runs the handshake and checks the host name with the
 * default HttpsURLConnection verifier, closing the socket on failure.
 */
package com.melviza.common.comms;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import com.melviza.common.DebugLog;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SslSocketFactory implements LayeredSocketFactory, SocketFactory {
    private SSLContext sslContext = null;

    private static SSLContext createTlsContext() throws IOException {

        try {
            SSLContext ctx = SSLContext.getInstance("TLS");

            // Null arguments select the default key managers, trust managers and random source.
            ctx.init(null, null, null);

            return ctx;
        }
        catch (Exception ex) {
            // Any setup failure surfaces as an IOException that carries only the original message.
            throw new IOException(ex.getMessage());
        }
    }

    private SSLContext getSslContext() throws IOException {
        if (this.sslContext == null) {
            this.sslContext = createTlsContext();
        }

        return this.sslContext;
    }

    private static void verifyHostname(SSLSocket socket, String host) throws IOException {
        // The handshake must finish first so the session holds the peer certificate to verify. A
        // failed handshake closes the socket too.
        try {
            socket.startHandshake();
        } catch (IOException ex) {
            socket.close();
            throw ex;
        }
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
            socket.close();
            throw new SSLPeerUnverifiedException("Host name '" + host + "' does not match the certificate");
        }
    }

    public final Socket openSocket(int localPort, String host, int port) throws IOException {
        // Connects to host:port from localPort on any local address; a localPort of 0 lets the
        // system pick the port.
        SSLSocket sslSocket = (SSLSocket) this.getSslContext().getSocketFactory().createSocket(host, port, null, localPort);
        verifyHostname(sslSocket, host);
        return sslSocket;
    }

    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
                                HttpParams params) throws IOException {
        // Both timeouts come from the HttpClient parameters: the connection timeout bounds
        // connect, and the socket timeout then applies to later reads.
        int mSec = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        DebugLog.log("Connecting with timeout: " + mSec);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : this.createSocket());
        // Binds only when a local address or a positive port is requested. A negative port becomes
        // 0, meaning any port.
        if (localAddress != null || localPort > 0) {
            int bindPort = localPort < 0 ? 0 : localPort;
            sslSocket.bind(new InetSocketAddress(localAddress, bindPort));
        }

        sslSocket.connect(remoteAddress, mSec);
        sslSocket.setSoTimeout(soTimeout);
        verifyHostname(sslSocket, host);
        return sslSocket;
    }

    public Socket createSocket() throws IOException {
        return this.getSslContext().getSocketFactory().createSocket();
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {

        // Layers TLS over a socket that is already connected; autoClose decides whether closing
        // the TLS socket also closes the underlying one.
        SSLSocket sslSocket = (SSLSocket) this.getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        verifyHostname(sslSocket, host);
        return sslSocket;
    }

    /**
     * All instances compare equal and share the class-based hashCode.
     */
    public boolean equals(Object other) {
        boolean result = other != null && (other.getClass().equals(SslSocketFactory.class)) ? true : false;
        return result;
    }

    public int hashCode() {
        return SslSocketFactory.class.hashCode();

    }

    /**
     * Reports every socket as secure, whichever factory made it.
     */
    public boolean isSecure(Socket socket) {
        return true;

    }

}
