package com.zalmerix.galritix.api;

/**
 * This is the interface which software must implement in order to handle responses to
 * outgoing request messages.
 */
public interface GalritixAPIIBResponseHandler {

    /**
     * Internal error 
     */
    public void error(int errCode, String errTxt);
   
    /**
     * Response received from the destination 
     */
    public void remoteResponse(String payload);
    
}
