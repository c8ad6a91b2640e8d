/*
 * Robolectric tests that start SslProxy, CloudProxy and BluetoothBridge on loopback ports and
 * connect a plain local client. They check that bytes pass both ways to the far end and that the
 * relay then closes its port. The far ends are a one-shot TLS echo server, a plain ServerSocket on
 * port 80 and a shadowed RFCOMM socket. Tests set 5 s read timeouts, so a stalled relay fails
 * instead of hanging.
 */
package com.melviza.common.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The loopback relays: SslProxy, CloudProxy and BluetoothBridge. */
@RunWith(RobolectricTestRunner.class)
public class LocalRelaysTest {
    static void write(Socket s, String text) throws Exception {
        s.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        s.getOutputStream().flush();
    }

    static String read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        // read may return fewer bytes than asked, so this loops until n arrive. An early end of
        // stream returns the bytes so far inside the text, so the failed assertion shows what came
        // through.
        for (int got = 0; got < n;) {
            int r = in.read(b, got, n - got);
            if (r < 0) {
                return "EOF after " + new String(b, 0, got, StandardCharsets.UTF_8);
            }
            got += r;
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    /** A TLS server with the relay's certificate, for primary.messaging.example. */
    static ServerSocket tlsServer() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The keystore path is relative to the directory the tests run in.
        try (FileInputStream in = new FileInputStream("stubs/relay/relay.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 takes a free loopback port, which callers read from getLocalPort.
        return tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Each relay takes one local client, then stops listening on its port. */
    static void assertStopsListening(int port) throws Exception {
        // A connect that succeeds means the port is still open. It is retried every 50 ms until
        // the 5 s deadline, when the assertion fails; a refused connection ends the check.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try (Socket again = new Socket()) {
                again.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
                assertTrue("still listening on " + port, System.currentTimeMillis() < end);
                Thread.sleep(50);
            } catch (ConnectException refused) {
                return;
            }
        }
    }

    static Thread echoOnce(final ServerSocket server) {
        Thread t = new Thread(() -> {
            // Accepts one connection, reads exactly 4 bytes and answers 'echo ' plus those bytes,
            // so 'ping' comes back as the 9 bytes 'echo ping'.
            try (Socket s = server.accept()) {
                s.setSoTimeout(5000);
                write(s, "echo " + read(s.getInputStream(), 4));
            } catch (Exception e) {
                // a refused handshake ends here
            }
        });
        t.start();
        return t;
    }

    @Test
    public void sslProxyReachesATlsServerWhoseCertificateMatchesItsName() throws Exception {
        try (ServerSocket server = tlsServer()) {
            echoOnce(server);
            // Given 0, startProxy returns the port it listens on. The client there speaks plain
            // text, and the proxy carries it over TLS to the server, checking the certificate
            // against the given name.
            int port = SslProxy.startProxy(0, "primary.messaging.example", server.getLocalPort());
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
                client.setSoTimeout(5000);
                write(client, "ping");
                assertEquals("echo ping", read(client.getInputStream(), 9));
            }
            assertStopsListening(port);
        }
    }

    @Test
    public void sslProxyClosesItsClientWhenTheCertificateDoesNotMatch() throws Exception {
        try (ServerSocket server = tlsServer()) {
            echoOnce(server);
            // The name does not match the certificate, so the proxy drops the client without data
            // and the first read gives -1.
            int port = SslProxy.startProxy(0, "localhost", server.getLocalPort());
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
                client.setSoTimeout(5000);
                assertEquals(-1, client.getInputStream().read());
            }
        }
    }

    @Test
    public void cloudProxyHandshakesThenRelaysBothWaysAndClosesWhenTheRemoteDoes() throws Exception {
        // The proxy's remote end is the selector's label, unset here: this machine, port 80.
        try (ServerSocket remote = new ServerSocket(80, 50, InetAddress.getLoopbackAddress())) {
            // The key passed here comes back in the handshake below, and getListenPort gives the
            // port that was chosen.
            CloudProxy proxy = CloudProxy.create(new SelectorThread(), 0, "KEY", false);
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), proxy.getListenPort());
                 Socket far = remote.accept()) {
                client.setSoTimeout(5000);
                far.setSoTimeout(5000);
                InputStream fromProxy = far.getInputStream();
                // Before relaying, the proxy sends '[C]' with the key, then echoes each '[N]' and
                // '[X]' line that the far side sends.
                assertEquals("[C]KEY\r\n", read(fromProxy, 8));
                write(far, "[N]\r\n");
                assertEquals("[N]\r\n", read(fromProxy, 5));
                write(far, "[X]\r\n");
                assertEquals("[X]\r\n", read(fromProxy, 5));

                write(client, "up");
                assertEquals("up", read(fromProxy, 2));
                write(far, "down");
                assertEquals("down", read(client.getInputStream(), 4));
                // Closing the far end must also close the local client, which then reads -1.
                far.close();
                assertEquals(-1, client.getInputStream().read());
            }
            assertStopsListening(proxy.getListenPort());
        }
    }

    @Test
    public void bluetoothBridgeRelaysALocalClientToAnRfcommSocket() throws Exception {
        // Grants BLUETOOTH_CONNECT before the bridge uses the device. The shadow socket's feeder
        // supplies what the RFCOMM socket reads, and its sink collects what is written to it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        String uuid = "00001101-0000-1000-8000-00805f9b34fb";
        BluetoothSocket rfcomm = device.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
        OutputStream toClient = Shadows.shadowOf(rfcomm).getInputStreamFeeder();
        InputStream fromClient = Shadows.shadowOf(rfcomm).getOutputStreamSink();

        // startBridge returns the loopback port for the local client; a positive value shows that
        // it listens.
        int port = BluetoothBridge.startBridge(device, uuid);
        assertTrue(port > 0);
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
            client.setSoTimeout(5000);
            write(client, "to bt");
            assertEquals("to bt", read(fromClient, 5));
            toClient.write("from bt".getBytes(StandardCharsets.UTF_8));
            toClient.flush();
            assertEquals("from bt", read(client.getInputStream(), 7));
        }
        assertStopsListening(port);
    }
}
