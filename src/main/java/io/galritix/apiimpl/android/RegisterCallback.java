/*
 * Builds a registration request from the service's current credentials and push id and sends it
 * during construction. The reply then arrives through onResponse.
 */
package io.galritix.apiimpl.android;

import com.melviza.common.comms.ArgList;
import com.melviza.common.comms.ResponseHandler;
import com.melviza.common.comms.SocketConnection;
import com.zalmerix.galritix.api.galritix_register_req;
import com.zalmerix.slingshot.ntl.TextStream;

/**
 * Sends galritix_register on construction, carrying the push id, both keys and the instance id.
 */
final class RegisterCallback implements ResponseHandler {
    RegisterCallback(CloudConn cloudConn) {
        SocketConnection connection;
        this.conn = cloudConn;
        this.awaitingReply = true;

        // A null connection means nothing is sent and onResponse is never called.
        synchronized (cloudConn.lock) {
            connection = cloudConn.connection;
        }

        if (connection != null) {
            galritix_register_req request = new galritix_register_req();
            // This is empty if GCM registration has not yet produced an id.
            request.push_id = cloudConn.service.gcmRegId;
            request.device_type = galritix_register_req.GALRITIX_DEVICE_ANDROID;
            request.dev_key = cloudConn.service.devKey;
            request.api_key = cloudConn.service.appKey;
            request.app_user_id = cloudConn.service.instId;
            TextStream stream = new TextStream();
            request.encode(stream);
            // Same framing as the other commands: a backslash line, the encoded request, then a
            // dot line.
            String payload = "\\\n" + stream.toString() + ".\n";
            this.conn.log("Registering(1) with gcmPushId: '" + request.push_id + "'");
            connection.sendCommand("galritix_register", payload, this, 20000);
        }

    }

    /**
     * Success is passed to registrationAccepted. Any code outside 200 to 399 is passed to
     * registrationRefused and drops the connection.
     */
    public final void onResponse(int code, String text, ArgList args) {
        boolean failed = false;
        this.conn.log("galritix_register returned: " + code + " " + text);
        if (code >= 200 && code <= 399) {
            this.conn.apiImpl.registrationAccepted();
        } else {
            this.conn.apiImpl.registrationRefused(code + " " + text);
            failed = true;
        }

        if (failed) {
            // Closes the connection through conn.connection as it stands at reply time.
            this.conn.connection.disconnect("Bogus reg response");
        }

    }

    final CloudConn conn;
    private boolean awaitingReply;
}
