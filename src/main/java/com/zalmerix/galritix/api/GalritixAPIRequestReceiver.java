package com.zalmerix.galritix.api;

/**
 * This is the interface which software must implement in order to handle incoming
 * request messages.
 */
public interface GalritixAPIRequestReceiver {
	
	/**
	 * responseHandler answers this particular request. reqArgs is the request's raw payload.
	 */
	public void incomingRequest(GalritixAPIOBResponseHandler responseHandler, String reqArgs);
	
}
