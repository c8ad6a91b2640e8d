/*
 * Reply channel given to a request receiver for one incoming request. It copies the request's
 * source, id and method. It then sends, through the shared impl, either a response with the same
 * id back to that source or an error message built by createError.
 */
package com.zalmerix.galritix.api;

final class ResponseSender implements GalritixAPIOBResponseHandler {

    final GalritixAPI api;

    private String src;
    private String msgId;
    private String method;

    ResponseSender(GalritixAPI api, GalritixAPIMessage message) {
        this.api = api;
        this.src = message.getSrc();
        this.msgId = message.getMsgId();
        this.method = message.getMethod();
    }

    public final void remotePayloadError() {
        // Error type -1, with "" as the sender id.
        GalritixAPIMessage msg = GalritixAPIMessage.createError("", src, msgId, method, -1, "Remote Payload Error");
        GalritixAPI.impl.send(msg);
    }

    public final void send(String payload) {
        // response=true together with the original msgId lets the requester's dispatcher match
        // this reply to its pending handler.
        GalritixAPIMessage message = new GalritixAPIMessage(
            GalritixAPI.impl.getTimestamp(),
            api.source,
            src,
            msgId,
            true,
            method,
            payload
        );
        GalritixAPI.impl.send(message);
    }

}
