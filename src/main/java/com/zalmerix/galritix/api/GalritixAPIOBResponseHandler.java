package com.zalmerix.galritix.api;

/**
 * This is the interface which software must implement in order to handle responses to
 * incoming request messages.
 */
public interface GalritixAPIOBResponseHandler {

    /** Some error occurred when the request payload was read */
    public void remotePayloadError();

    /** Send the response back to the source of the request
     * @param payload  to be put into the response message */
    public void send(String payload);
    
}
