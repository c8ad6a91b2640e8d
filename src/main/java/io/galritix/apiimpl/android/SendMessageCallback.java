/*
 * send encodes the message and issues galritix_send_msg with this object as the response handler.
 * With no open connection it reports failure at once. onResponse maps the reply code to
 * sendSucceeded or sendFailed.
 */
package io.galritix.apiimpl.android;

import com.melviza.common.comms.ArgList;
import com.melviza.common.comms.ResponseHandler;
import com.melviza.common.comms.SocketConnection;
import com.zalmerix.galritix.api.galritix_message;
import com.zalmerix.slingshot.ntl.TextStream;

/**
 * Sends one galritix_message and reports the outcome for that message to apiImpl.
 */
final class SendMessageCallback implements ResponseHandler {
    SendMessageCallback(CloudConn cloudConn, galritix_message msg) {
        this.conn = cloudConn;
        this.message = msg;
    }

    public final void onResponse(int code, String text, ArgList args) {
        boolean failed = false;
        conn.log("galritix_send_msg returned: " + code + " " + text + " for '" + message.message_id + "'");
        if (code >= 200 && code <= 399) {
            conn.apiImpl.sendSucceeded(this.message);
        } else {
            conn.apiImpl.sendFailed(this.message);
            failed = true;
        }

        if (failed) {
            // Any reply outside 200 to 399 closes the whole connection, not just this send.
            conn.connection.disconnect("Bogus reg response");
        }

    }

    final boolean send() {
        SocketConnection connection;
        boolean sent = true;

        // The connection is read under the conn's lock.
        synchronized (this.conn.lock) {
            connection = this.conn.connection;
        }

        if (connection != null) {
            // Marking the send as activity keeps HousekeepTask from counting this time as idle.
            this.conn.lastSentTime = System.currentTimeMillis();

            TextStream stream = new TextStream();
            message.encode(stream);
            conn.log("Encoded message: " + stream.toString());
            // Same framing as the other commands: a backslash line, the encoded message, then a
            // dot line.
            String payload = "\\\n" + stream.toString() + ".\n";
            connection.sendCommand("galritix_send_msg", payload, this, 20000);
        } else {
            sent = false;
            conn.apiImpl.sendFailed(this.message);
        }

        // True means the command was issued, not that it was delivered; false only when no
        // connection was open.
        return sent;
    }

    final CloudConn conn;
    private galritix_message message;
}
