/*
 * Asks the cloud for the Android push project number. When the reply carries a value that differs
 * from the one held, it hands the value to GalritixService, which may then start GCM registration.
 */
package io.galritix.apiimpl.android;

import com.melviza.common.comms.ArgList;
import com.melviza.common.comms.ResponseHandler;
import com.melviza.common.comms.SocketConnection;
import com.zalmerix.galritix.api.galritix_get_project_id_req;
import com.zalmerix.galritix.api.galritix_option;
import com.zalmerix.slingshot.ntl.TextStream;

/**
 * Sends galritix_get_project_id on construction and applies the Google project number found in the
 * reply.
 */
final class ProjectIdCallback implements ResponseHandler {
    ProjectIdCallback(CloudConn cloudConn) {
        SocketConnection connection;
        this.conn = cloudConn;

        // The connection is read under the conn's lock; if it is null, nothing is sent and no
        // response ever arrives.
        synchronized (cloudConn.lock) {
            connection = cloudConn.connection;
        }

        if (connection != null) {
            galritix_get_project_id_req request = new galritix_get_project_id_req();
            request.dev_key = cloudConn.service.devKey;
            request.api_key = cloudConn.service.appKey;
            TextStream stream = new TextStream();
            request.encode(stream);
            // The payload is framed as a backslash line, the encoded request, then a line holding
            // a single dot.
            String args = "\\\n" + stream.toString() + ".\n";
            connection.sendCommand("galritix_get_project_id", args, this, 20000);
        }
    }

    public final void onResponse(int code, String text, ArgList args) {
        conn.log("galritix_get_project_id returned: " + code + " " + text);
        // Any code outside 200 to 399 is only logged and changes nothing.
        if (code >= 200 && code <= 399) {
            ResponseMap rm = new ResponseMap(conn, args);
            // ResponseMap pairs the go_llist key and value lines of the reply into a table.
            if (rm.containsKey(galritix_option.GALRITIX_ANDROID_PROJECT_ID_OPTION)) {
                String newId = (String) rm.get(galritix_option.GALRITIX_ANDROID_PROJECT_ID_OPTION);
                conn.log("Extracted Google Project Number: '" + newId + "'");

                // An equal value returns early, so GCM registration is not restarted for an
                // unchanged number.
                if (newId.compareTo(GalritixService.getGoogleProjectNumber()) == 0) {
                    conn.log("Project number remains unchanged");
                } else {
                    conn.log("Project number is new/different, set it in the service");
                    GalritixService.setGoogleProjectNumber(newId);
                }
            }
        }
    }

    final CloudConn conn;
}
