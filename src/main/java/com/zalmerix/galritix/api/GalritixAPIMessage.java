/*
 * Envelope for messages passed to and from the transport impl: addressing, id, timestamp, method,
 * payload, and flags for response and error. The fields have no setters, so a message keeps its
 * values once built. Requests and responses use the public constructors, and createError builds an
 * error addressed back to a request's source. BaseApiDispatcher uses isResponse to choose between
 * handler and receiver routing.
 */
package com.zalmerix.galritix.api;

public class GalritixAPIMessage {

	private static String TAG = "GalritixAPIMessage";
	private GalritixTransportOptions transportOptions;
	private String src;
	private String dst;
	private String msgId;
	private long timestamp;
	private boolean response;
	private boolean error;
	private String method;
	private String payload;
	private String errText;
	private int errorType;
	
	private GalritixAPIMessage() {
	}
	
	public GalritixAPIMessage(long timestamp, String src, String dst, String msgId, boolean response, String method, String payload) {
		// No transport options; ResponseSender builds its replies this way.
		this(null, timestamp, src, dst, msgId, response, method, payload);
	}
	
	public GalritixAPIMessage(GalritixTransportOptions transportOptions, long timestamp, String src, String dst, String msgId, boolean response, String method, String payload) {
		this.transportOptions = transportOptions;
		this.timestamp = timestamp;
		this.src = src;
		this.dst = dst;
		this.msgId = msgId;
		this.response = response;
		this.method = method;
		// errText starts as "" rather than null for these messages.
		this.errText = "";
		this.payload = payload;
		this.error = false;
	}
	
	public static GalritixAPIMessage createError(String clientId, String src, String msgId, String method,
			int errorType, String errorText) {
		// The sender is clientId and dst is the original requester's src. response is false and
		// error is true, timestamp stays 0 and transportOptions stays null.
		GalritixAPIMessage result = new GalritixAPIMessage();
		result.src = clientId;
		result.dst = src;
		result.msgId = msgId;
		result.method = method;
		result.response = false;
		result.error = true;
		result.errText = errorText;
		result.errorType = errorType;
		result.payload = "";
		return result;
	}
	
	public String getDst() {
		return dst;
	}

	public String getErrText() {
		return errText;
	}

	public int getErrType() {
		return errorType;
	}

	public String getMessagePayload() {
		return payload;
	}
	
	public String getMethod() {
		return method;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getSrc() {
		return src;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public GalritixTransportOptions getTransportOptions() {
		return transportOptions;
	}

	public boolean isError() {
		return error;
	}

	public boolean isResponse() {
		return response;
	}

	public boolean respondFailure(String cause) {
		// Both respond methods always return false and send nothing.
		return false;
	}

	public boolean respondSuccess(String payload) {
		return false;
	}

}
