package com.zalmerix.galritix.api;

/**
 * Callbacks from the impl into GalritixAPI. BaseApiDispatcher routes them to the registered handlers.
 */
public interface GalritixBaseAPI {
	
	public void error(String msgId, int errorType, String errorText);

	public void incomingMessage(GalritixAPIMessage message);

	public void registerFailure(String cause);
	
	public void registerSuccess();	
	
}
