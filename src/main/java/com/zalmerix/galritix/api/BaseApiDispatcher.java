/*
 * Receives callbacks from the transport impl and routes them through the tables it shares with
 * GalritixAPI. Responses and errors are matched by message id to the handler that sendRequest
 * stored in pendingResponses, and removed, so each handler fires at most once. Requests go to the
 * receiver registered for their method, together with a ResponseSender for the reply. Registration
 * outcomes go to registrationHandler.
 */
package com.zalmerix.galritix.api;

/**
 * Routes impl callbacks to the handlers and receivers held by GalritixAPI.
 */
final class BaseApiDispatcher implements GalritixBaseAPI {

    final GalritixAPI api;

    BaseApiDispatcher(GalritixAPI api) {
        this.api = api;
    }

    public final void error(String msgId, int errorType, String errorText) {
        // An id that is unknown or already answered is ignored.
        GalritixAPIIBResponseHandler handler = (GalritixAPIIBResponseHandler)api.pendingResponses.remove(msgId);
        if (handler != null) {
            handler.error(errorType, errorText);
        }
    }

    public final void incomingMessage(GalritixAPIMessage message) {
        if (message.isResponse()) {
            GalritixAPIIBResponseHandler handler = (GalritixAPIIBResponseHandler)api.pendingResponses.remove(message.getMsgId());
            if (handler != null) {
                handler.remoteResponse(message.getMessagePayload());
            }
        } else {
            GalritixAPIRequestReceiver receiver = (GalritixAPIRequestReceiver)api.requestReceivers.get(message.getMethod());
            if (receiver == null) {
                System.out.println("No receiver");
            } else {
                receiver.incomingRequest(new ResponseSender(api, message), message.getMessagePayload());
            }
        }
    }

    public final void registerFailure(String reason) {
        // The reason is not passed on, because GalritixAPIHandler.registerFailure takes no
        // argument.
        api.registrationHandler.registerFailure();
    }

    public final void registerSuccess() {
        api.registrationHandler.registerSuccess();
    }

}
