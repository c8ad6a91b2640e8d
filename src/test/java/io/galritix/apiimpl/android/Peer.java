/*
 * Acts as a second client of the relay for tests. The constructor connects, waits for the greeting
 * code, registers with a key pair and user id, then waits for the reply to that registration.
 * Reply codes all go into one FIFO queue that assertCode drains in order: the greeting, -1 for a
 * failed connect, and each command's response. Messages the relay pushes are parsed into the
 * inbox, and receive hands them out.
 */
package io.galritix.apiimpl.android;

import android.content.Context;

import com.melviza.common.comms.ArgList;
import com.melviza.common.comms.ConnectionCallbacks;
import com.melviza.common.comms.ResponseHandler;
import com.melviza.common.comms.SelectorThread;
import com.melviza.common.comms.SocketConnection;
import com.zalmerix.galritix.api.galritix_message;
import com.zalmerix.galritix.api.galritix_register_req;
import com.zalmerix.slingshot.ntl.TextStream;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A second user of the relay, speaking the protocol through the project's own comms classes. */
public final class Peer implements ConnectionCallbacks {
    public final BlockingQueue<galritix_message> inbox = new LinkedBlockingQueue<galritix_message>();
    final BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
    /**
     * Volatile so that the value written by the onConnected callback is seen by the test thread
     * when it calls command and sendReply.
     */
    volatile SocketConnection connection;

    public Peer(String devKey, String apiKey, String userId) throws Exception {
        new SelectorThread().connect(this, 0, "primary.messaging.example", 443, true);
        // The relay writes "200 Ready" on accept, and onFirstReply queues that code; if the
        // connect fails instead, onConnectFailed queues -1 and this check fails.
        assertCode(200);
        galritix_register_req req = new galritix_register_req();
        req.dev_key = devKey;
        req.api_key = apiKey;
        req.app_user_id = userId;
        TextStream stream = new TextStream();
        req.encode(stream);
        command("galritix_register", stream);
        // The relay answers 401 when the key pair isn't one it was started with, and that fails
        // the constructor here.
        assertCode(200);
    }

    public void send(galritix_message message) {
        TextStream stream = new TextStream();
        message.encode(stream);
        command("galritix_send_msg", stream);
    }

    void command(String command, TextStream stream) {
        // The argument text is a backslash, a newline, the encoded lines and a lone dot, which is
        // the block framing the relay reads up to its "." line. The response code is queued, but
        // send never waits for it, so it stays ahead of any later assertCode.
        connection.sendCommand(command, "\\\n" + stream + ".\n", new ResponseHandler() {
            public void onResponse(int code, String text, ArgList args) {
                codes.add(code);
            }
        }, 20000);
    }

    public void assertCode(int expected) throws InterruptedException {
        // Null means no code came within 10 seconds, and it is reported as "got null".
        Integer code = codes.poll(10, TimeUnit.SECONDS);
        if (code == null || code != expected) {
            throw new AssertionError("expected " + expected + " but got " + code);
        }
    }

    public galritix_message receive() throws InterruptedException {
        // Returns null when no message arrives within 10 seconds.
        return inbox.poll(10, TimeUnit.SECONDS);
    }

    public Context getContext() {
        return RuntimeEnvironment.getApplication();
    }

    public void onConnected(SocketConnection connection) {
        this.connection = connection;
    }

    public void onFirstReply(int code, String word) {
        codes.add(code);
    }

    public void onCommand(String tag, String command, ArgList args) {
        TextStream stream = new TextStream();
        stream.addLines(args.toString());
        try {
            // The message is queued before the 200 reply is sent; a parse that throws
            // InstantiationException is answered with 400 and nothing is queued.
            inbox.add(new galritix_message(stream));
            connection.sendReply(tag, 200, "Ok");
        } catch (InstantiationException e) {
            connection.sendReply(tag, 400, "Bad");
        }
    }

    public void onIdle(String reason) {
    }

    public void onConnectFailed() {
        codes.add(-1);
    }

    public void onClosed() {
    }
}
