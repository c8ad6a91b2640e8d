package com.zalmerix.galritix.api;

/**
 * Transport behind GalritixAPI. setAPIImpl first replays connection mode, options and any
 * registration into it.
 */
public interface GalritixAPIImpl {
	
	public void useEphemeralConnection();

	public void usePersistentConnection();

	public void register(String devKey, String appKey, String instId);
	
	public void unregister();
	
	public long getTimestamp();
	
	public void setOption(String key, String value);
	
	public void send(GalritixAPIMessage msg);

	public void remotePayloadError(String src, String msgId, String method);

}
