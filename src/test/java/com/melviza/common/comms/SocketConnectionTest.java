/*
 * Robolectric tests of SocketConnection's line protocol against a plain ServerSocket peer on
 * loopback. Each test starts with a SelectorThread connected and the connection handed over by
 * onConnected. Callbacks and response handlers push one text line per event into a blocking queue,
 * which next polls with a timeout. The peer reads the client's lines and writes raw protocol text
 * to drive replies, commands, closes, idle timeouts and expiry.
 */
package com.melviza.common.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** SocketConnection over a SelectorThread, against a local plain TCP peer. */
@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    ServerSocket server;
    Socket peer;
    BufferedReader fromClient;
    OutputStream toClient;
    /**
     * volatile so that the wait loop in connect sees the value stored by onConnected.
     */
    volatile SocketConnection connection;

    final ConnectionCallbacks callbacks = new ConnectionCallbacks() {
        public Context getContext() { return RuntimeEnvironment.getApplication(); }
        public void onConnected(SocketConnection c) { connection = c; }
        public void onIdle(String reason) { events.add("idle"); }
        public void onFirstReply(int code, String word) { }
        public void onCommand(String tag, String command, ArgList args) { events.add(tag + " " + command + " " + args.next()); }
        public void onConnectFailed() { events.add("failed"); }
        public void onClosed() { events.add("closed"); }
    };

    /** Records what one request's handler is given. */
    ResponseHandler recorder() {
        return new ResponseHandler() {
            public void onResponse(int code, String text, ArgList args) {
                // Newlines in the argument block become '|', so a reply fits in one event string,
                // for example '201 Two line one|line two|'.
                events.add(code + " " + text + " " + args.toString().replace('\n', '|'));
            }
        };
    }

    @Before
    public void connect() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new SelectorThread().connect(callbacks, 0, "localhost", server.getLocalPort(), false);
        peer = server.accept();
        fromClient = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
        toClient = peer.getOutputStream();
        // Waits up to 5 s for onConnected; if it never comes, connection stays null.
        long end = System.currentTimeMillis() + 5000;
        while (connection == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @After
    public void close() throws Exception {
        peer.close();
        server.close();
    }

    void peerSays(String text) throws Exception {
        toClient.write(text.getBytes(StandardCharsets.UTF_8));
        toClient.flush();
    }

    String next(long ms) throws InterruptedException {
        return events.poll(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void repliesAreMatchedByTagAndCarryTheirArgumentBlocks() throws Exception {
        // Tags are given in send order as 0x and 8 hex digits. Each line is the tag, the command,
        // then the arguments if there are any.
        connection.sendCommand("first", null, recorder(), 20000);
        connection.sendCommand("second", "x y", recorder(), 20000);
        assertEquals("0x00000001 first", fromClient.readLine());
        assertEquals("0x00000002 second x y", fromClient.readLine());

        // A reply whose tag matches no request makes no event. Replies are matched by tag, so
        // request 2 may be answered before request 1.
        peerSays("0x00000099 200 Stray\n");
        // A trailing backslash starts a multi-line argument block that runs to a line holding only
        // '.'; that line is not kept.
        peerSays("0x00000002 201 Two \\\nline one\nline two\n.\n");
        peerSays("0x00000001 200 One 7 8\n");
        assertEquals("201 Two line one|line two|", next(2000));
        assertEquals("200 One 7 8|", next(2000));
    }

    @Test
    public void nopsAreEchoedOtherCommandsHandedOnAndQuitAnsweredThenClosed() throws Exception {
        peerSays("0x0000000a nop 123\n0x0000000b droid_nop\n0x0000000c hello there you\n0x0000000d quit\n");
        // nop is answered with 200 Ok and its argument, and droid_nop with 200 Ok XXX. Other
        // commands go to onCommand. quit is answered, then the socket is closed and onClosed
        // follows.
        assertEquals("0x0000000a 200 Ok 123", fromClient.readLine());
        assertEquals("0x0000000b 200 Ok XXX", fromClient.readLine());
        assertEquals("0x0000000c hello there you", next(2000));
        assertEquals("0x0000000d 200 Ok", fromClient.readLine());
        assertNull(fromClient.readLine());
        assertEquals("closed", next(2000));
    }

    @Test
    public void aCloseFailsPendingRequestsWith499AndLaterCommandsWith497() throws Exception {
        connection.sendCommand("waiting", null, recorder(), 20000);
        fromClient.readLine();
        peer.close();
        // Closing the peer fails the waiting request with 499 and an empty argument block, before
        // onClosed.
        assertEquals("499 Closed ", next(2000));
        assertEquals("closed", next(2000));
        connection.sendCommand("late", null, recorder(), 20000);
        // next(0) does not wait, so the 497 reply must already be queued when sendCommand returns.
        assertEquals("497 AlreadyClosed ", next(0));
    }

    @Test
    public void aSilentConnectionIsClosedAfterItsIdleTimeout() throws Exception {
        Field idle = SocketConnection.class.getDeclaredField("idleTimeoutSeconds");
        idle.setAccessible(true);
        // Sets the private timeout to 1 s by reflection. After one nop exchange, the silence must
        // bring onIdle within 3 s and then onClosed.
        idle.setInt(connection, 1);
        peerSays("0x00000001 nop 1\n");
        fromClient.readLine();
        assertEquals("idle", next(3000));
        assertEquals("closed", next(2000));
    }

    @Test
    public void requestsExpireInTheirOwnOrderWith490() throws Exception {
        long start = System.currentTimeMillis();
        // Each request expires at its own deadline: the 300 ms one first, though it was sent
        // second, within 1500 ms, and the 3000 ms one no sooner than 3 s after the start.
        connection.sendCommand("long", null, recorder(), 3000);
        connection.sendCommand("short", null, recorder(), 300);
        assertEquals("490 Expired ", next(1500));
        assertTrue(System.currentTimeMillis() - start < 1500);
        assertEquals("490 Expired ", next(4000));
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }

    @Test
    public void aRequestSentAfterAnAnsweredOneStillExpires() throws Exception {
        connection.sendCommand("answered", null, recorder(), 20000);
        fromClient.readLine();
        peerSays("0x00000001 200 Ok\n");
        assertEquals("200 Ok ", next(2000));
        // An earlier answered request must not stop a later one from expiring.
        connection.sendCommand("silent", null, recorder(), 300);
        assertEquals("490 Expired ", next(3000));
    }
}
