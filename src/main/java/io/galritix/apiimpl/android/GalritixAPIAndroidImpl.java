/*
 * Queues outgoing API messages and sends them one at a time over the current CloudConn, and turns
 * incoming wire messages into base API callbacks. send() wraps a message in a PendingMessage with
 * an absolute local expiry and calls nudgeQueue. nudgeQueue first expires overdue messages at the
 * head of the queue. Then, once a connection is set, registration is accepted and nothing is in
 * flight, it moves the head into inFlight and sends it. sendSucceeded clears the in-flight entry
 * and nudges again, while sendFailed puts the message back at the front. queue, inFlight and
 * retryDelay are guarded by lock, and the base API callbacks and network sends run outside that
 * lock.
 */
package io.galritix.apiimpl.android;

import com.melviza.common.DebugLog;
import com.zalmerix.galritix.api.GalritixAPI;
import com.zalmerix.galritix.api.GalritixAPIImpl;
import com.zalmerix.galritix.api.GalritixAPIMessage;
import com.zalmerix.galritix.api.GalritixBaseAPI;
import com.zalmerix.galritix.api.GalritixTransportOptions;
import com.zalmerix.galritix.api.galritix_message;
import com.zalmerix.galritix.api.galritix_option;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class GalritixAPIAndroidImpl implements GalritixAPIImpl {

	private String devKey;
	private String appKey;
	private String instId;
	private boolean registered;
	private CloudConn cloudConn;
	/**
	 * The constructor replaces this initial value.
	 */
	private String galritixHost = "relay.messaging.example";
	
	private Object lock = new Object();
	/**
	 * FIFO of PendingMessage, where index 0 is the next message to expire or send.
	 */
	private Vector queue = new Vector();
	/**
	 * Maps message_id to PendingMessage. Only nudgeQueue adds entries, and only while the map is
	 * empty, so it holds at most one.
	 */
	private Hashtable inFlight = new Hashtable();
	private GalritixService service;
	private GalritixBaseAPI baseApi;
	/**
	 * Starts as true, so connections are non-persistent until usePersistentConnection is called.
	 */
	private boolean ephemeral = true;
	/**
	 * Reconnect backoff in milliseconds, where 0 means no backoff is in progress.
	 */
	private long retryDelay = 0;
	
	public GalritixAPIAndroidImpl(GalritixService service) {
		this.service = service;
		this.galritixHost = "primary.messaging.example";
		this.baseApi = GalritixAPI.getInstance().getBaseApi();
	}
		
	final void nudgeQueue() {
		// A snapshot of the field is taken, so a clrCloudConn that runs during this pass does not
		// change which connection is used for the send below.
		CloudConn localRef = cloudConn;
		DebugLog.log("IMPL", "Nudge Queue");
	
		// Each pass of the outer loop dequeues at most one message. The loop repeats while a
		// message was dequeued and its send did not return false.
		boolean continueSending = true;
		while (continueSending) {
			continueSending = false;
			galritix_message galritixMsg = null;
			GalritixAPIMessage errorToCall = null;
			
			boolean continueExpiring = true;
			int expiryCount = 0;
			
			// Only the head of the queue is tested, so an expired message behind one that has not
			// expired waits until it reaches the front. A timestamp of 0 never expires.
			while (continueExpiring) {
				continueExpiring = false;
				errorToCall = null;
			
				synchronized (lock) {
					if (queue.size() > 0) {
						PendingMessage pm = (PendingMessage)queue.get(0);
						if (pm.timestamp != 0 && pm.timestamp < getTimestamp()) {
							// For example, an expiry 12500 ms in the past logs 12 seconds.
							int expiredAgo = (int)(getTimestamp() - pm.timestamp) / 1000;
							queue.remove(pm);
							DebugLog.log("IMPL", "Expiring '"+pm.message.getMsgId()+"' it is " + expiredAgo + " seconds after its sell-by date");
							errorToCall = GalritixAPIMessage.createError("", pm.message.getSrc(), pm.message.getMsgId(), pm.message.getMethod(), galritix_message.ERRTYPE_EXPIRED, "Expired Locally");
							continueExpiring = true;
							expiryCount += 1;
						}
					}
				}
				// The error callback is made outside the lock, once for each expired message.
				if (errorToCall != null) {
					baseApi.error(errorToCall.getMsgId(), errorToCall.getErrType(), errorToCall.getErrText());
				}
			}
			if (expiryCount != 0) {
				DebugLog.log("IMPL", "Expired " + expiryCount + " messages");
			}
			
			synchronized (lock) {
				DebugLog.log("IMPL", "Inflight currently: " + inFlight.size());
				if (localRef != null && registered) {
					// The condition amounts to "the queue is not empty and nothing is in flight".
					if ((queue.size() != 0 || inFlight.size() != 0) && queue.size() > 0 && inFlight.size() <= 0) {
						PendingMessage pm = (PendingMessage)queue.remove(0);
						galritixMsg = new galritix_message();
						
						// Scheduling Stuff
						GalritixTransportOptions cto = pm.message.getTransportOptions();
						
						ArrayList<galritix_option> options = null;
						Set<String> explicitOptions = null;
						if (cto != null) {
							explicitOptions = new HashSet<String>();
							options = new ArrayList<galritix_option>();
							// The message's age in whole seconds since it was created. Relative
							// delays below are shortened by this age.
							int ageSecs = (int)((getTimestamp() - pm.message.getTimestamp())/1000);
							DebugLog.log("IMPL", "Going to try to send '" + pm.message.getMethod() + "'/'" + pm.message.getMsgId()+"' to '"+pm.message.getDst()+"' age: " + ageSecs + " seconds");
							
							// Scheduling
							int schedDelay = cto._getScheduledDelay();
							if (schedDelay != 0) {
								// For example, a scheduled delay of 60 s on a message 20 s old
								// sends the option as 40. If the delay has already passed, the
								// option is left out.
								schedDelay -= ageSecs; 
								if (schedDelay > 0) {
									galritix_option opt = new galritix_option();
									opt.key = galritix_option.GALRITIX_SCHEDULED_OPTION;
									opt.value = String.valueOf(schedDelay);
									options.add(opt);
									explicitOptions.add(opt.key);
								}
							}
							
							// Expiry
							int expiryPeriod = cto._getValidityPeriod();
							if (expiryPeriod != 0) {
								// For example, a validity of 30 s on a message 45 s old gives -15.
								// The message, already removed from the queue, is dropped with an
								// error, and nothing goes into inFlight, but continueSending stays
								// true so the next message is tried.
								expiryPeriod = expiryPeriod - ageSecs;
								if (expiryPeriod > 0) {
									galritix_option opt = new galritix_option();
									opt.key = galritix_option.GALRITIX_EXPIRY_OPTION;
									opt.value = String.valueOf(expiryPeriod);
									options.add(opt);
									explicitOptions.add(opt.key);
								} else {
									DebugLog.log("IMPL", "Expiring '"+pm.message.getMethod()+"'/'"+pm.message.getMsgId()+"' to '"+pm.message.getDst()+"' locally (expired " + expiryPeriod + " seconds ago)");
									errorToCall = GalritixAPIMessage.createError("", pm.message.getSrc(), pm.message.getMsgId(), pm.message.getMethod(), galritix_message.ERRTYPE_EXPIRED, "Expired Locally");
									galritixMsg = null;								
								}
							}
							
							// Priority
							if (galritixMsg != null) {
								// A priority of 0 adds no option.
								int priority = cto._getPriority();
								if (priority != 0) {
									galritix_option opt = new galritix_option();
									opt.key = galritix_option.GALRITIX_PRIORITY_OPTION;
									opt.value = String.valueOf(priority);
									options.add(opt);
									explicitOptions.add(opt.key);
									
								}
							}
							
							 Set<String> serviceOptionKeys = cto.getServiceOptionKeySet(); 
							 
							 // Service options are added only for keys not already set above, so
							 // the computed scheduled, expiry and priority values win over service
							 // options with the same key.
							 if (galritixMsg != null && serviceOptionKeys.size() > 0) {
								 for (String opt : serviceOptionKeys) {
									if (!explicitOptions.contains(opt)) {
										galritix_option serviceOpt = new galritix_option();
										serviceOpt.key = opt;
										serviceOpt.value = cto.getServiceOption(opt);
										options.add(serviceOpt);
										explicitOptions.add(serviceOpt.key);
									}
								 }
							 }
						}
						
						if (galritixMsg != null) {
							galritixMsg.dev_key = devKey;
							galritixMsg.api_key = appKey;
							galritixMsg.oa_app_user_id = instId;
							galritixMsg.da_app_user_id = pm.message.getDst();
							galritixMsg.message_id = pm.message.getMsgId();
							if (pm.message.isError()) {
								galritixMsg.msg_type = galritix_message.MSGTYPE_ERR;
								galritixMsg.err_type = pm.message.getErrType();
								galritixMsg.err_txt = pm.message.getErrText();
							} else if (pm.message.isResponse()){
								galritixMsg.msg_type = galritix_message.MSGTYPE_RSP;
							} else {
								galritixMsg.msg_type = galritix_message.MSGTYPE_REQ;
							}

							galritixMsg.method = pm.message.getMethod();
							// err_txt is copied for every message type, not only for errors.
							galritixMsg.err_txt = pm.message.getErrText();
							galritixMsg.payload = pm.message.getMessagePayload();
							if (options != null && options.size() > 0) {
								galritixMsg.set_options(options.toArray(new galritix_option[]{}));
							}
								
							// The entry is keyed by message_id so that sendSucceeded and
							// sendFailed can find it.
							inFlight.put(galritixMsg.message_id, pm);
						}
						continueSending = true;
					}
					DebugLog.log("IMPL", "Inflight after nudge: " + inFlight.size());
				}
			}
			if (galritixMsg != null) {
				// The send runs outside the lock. If it returns false, the loop ends and the
				// message stays in inFlight.
				if (!localRef.sendGalritixMessage(galritixMsg)) {
					// If call fails then don't go round this loop again
					continueSending = false;
				}
			}
			if (errorToCall != null) {
				baseApi.error(errorToCall.getMsgId(), errorToCall.getErrType(), errorToCall.getErrText());
			}
		}
	}

	static void logMessage(String s) {
		DebugLog.log("IMPL", s);
	}
		
	public void clrCloudConn() {
		synchronized (lock) {
			cloudConn = null; 
			if (queue.size() > 0) {
				// Backoff: the first close with messages waiting gives 30 s, and each later one
				// doubles the delay up to 900 s, for example 480 s becomes 960 s, which is capped
				// at 900 s. A close with an empty queue resets the delay to 0.
				if (retryDelay < 30000L) {
					retryDelay = 30000L;
				} else {
					retryDelay *= 2;
					if (retryDelay > 900000L) {
						retryDelay = 900000L;
					}
				}
				DebugLog.log("IMPL", "Connection closes with messages in queue, retry in "+(retryDelay/1000)+" seconds");
				service.svcHandler.postDelayed(new RenudgeTask(this), retryDelay);
			} else {
				DebugLog.log("IMPL", "Connection closed, queue is empty");
				retryDelay = 0;
			}
		}		
	}

	public String getGalritixHost() {
		return galritixHost;
	}

	@Override
	public long getTimestamp() {
		return System.currentTimeMillis();
	}

	public void messageFromWire(galritix_message msg) {
		DebugLog.log("IMPL", "Message from the wire");
		// Only requests and responses are passed up, and the response flag is derived from
		// msg_type.
		if (msg.msg_type == galritix_message.MSGTYPE_REQ || msg.msg_type == galritix_message.MSGTYPE_RSP) {
			GalritixAPIMessage apiMessage = new GalritixAPIMessage(getTimestamp(), msg.oa_app_user_id, msg.da_app_user_id, 
					msg.message_id, msg.msg_type == galritix_message.MSGTYPE_RSP, msg.method, msg.payload);
			baseApi.incomingMessage(apiMessage);
		} else {
			DebugLog.log("IMPL", "Silently eating message type: " + msg.msg_type);
		}
	}

	@Override
	public void register(String devKey, String appKey, String instId) {
		this.devKey = devKey;
		this.appKey = appKey;
		this.instId = instId;
		DebugLog.log("IMPL", "Set credentials");
		// The credentials are kept here to stamp outgoing messages and are also handed to the
		// service.
		GalritixService.setCredentials(devKey, appKey, instId);
	}
	
	public void registrationAccepted() {
		DebugLog.log("IMPL", "Registration Success");
		registered = true;
		baseApi.registerSuccess();
		// registered must be true before nudgeQueue will send, so messages queued before
		// registration go out at this point.
		nudgeQueue();
	}

	public void registrationRefused(String cause) {
		DebugLog.log("IMPL", "Registration Failure: " + cause);
		baseApi.registerFailure(cause);
	}

	@Override
	public void remotePayloadError(String src, String msgId, String method) {
		 // The payload error goes back to the source through the normal queue, with the source as
		 // destination.
		 GalritixAPIMessage errMsg = GalritixAPIMessage.createError("", src, msgId, method, galritix_message.ERRTYPE_PAYLOAD_MISMATCH, "Remote Payload Error");
		 send(errMsg);
	}

	@Override
	public void send(GalritixAPIMessage apiMessage) {
		synchronized (lock) {
			GalritixTransportOptions cto = apiMessage.getTransportOptions();
			boolean withCto = (cto != null);
			DebugLog.log("IMPL" , "Add " + apiMessage.getMsgId() + " to queue with" + (withCto ? "" : "out") + " CTO");
			PendingMessage pm = new PendingMessage(this, (byte) 0);
			pm.message = apiMessage;
			// With no transport options or a validity of 0, the message never expires locally.
			// Otherwise the expiry is absolute: a message created at T with a validity of 30 s
			// gets T+30000.
			if (!withCto || cto._getValidityPeriod() == 0) {
				pm.timestamp = 0;
			} else {
				pm.timestamp = pm.message.getTimestamp() + (cto._getValidityPeriod() * 1000L);
			}
			queue.add(pm);
			DebugLog.log("IMPL", "Queue and Inflight: " + queue.size() + "/" + inFlight.size());
		}
		
		// The state machine is told about queue activity before the nudge, which can lead it to
		// bring up a connection.
		service.pcsm.fireQueueActivity();
		nudgeQueue();
	}

	public void sendFailed(galritix_message gm) {
		synchronized (lock) {
			DebugLog.log("IMPL", "sendFailed() for '"+gm.message_id+"'");
			// The failed message goes back to the front of the queue, so order is kept. No nudge
			// happens here.
			PendingMessage pm = (PendingMessage)inFlight.remove(gm.message_id);
			queue.add(0, pm);
		}
	}
	
	public void sendSucceeded(galritix_message gm) {
		synchronized (lock) {
			inFlight.remove(gm.message_id);
		}
		nudgeQueue();
	}

	public void setCloudConn(CloudConn inConn) {
		this.cloudConn = inConn;
		nudgeQueue();
	}
	
	@Override
	public void setOption(String optionName, String option) {
		// USE_TEST_SERVER is the only option recognised. "0" selects the primary host and any
		// other value selects the test host, and the change applies at the next connect.
		if (optionName.compareToIgnoreCase("USE_TEST_SERVER") == 0) {
			if (option.compareTo("0") == 0) {
				galritixHost = "primary.messaging.example";				
			} else {
				galritixHost = "test.messaging.example";				
			}
		}		
	}
	
	public boolean shouldUsePersistentConn() {
		return !ephemeral;
	}

	@Override
	public void unregister() {
		// With registered cleared, nudgeQueue stops sending, but the queued messages are kept.
		this.registered = false;
		this.devKey = null;
		this.appKey = null;
		this.instId = null;
	}

	@Override
	public void useEphemeralConnection() {
		this.ephemeral = true;
		synchronized (lock) {
			if (this.cloudConn != null) {
				this.cloudConn.setPersistent(false);
			}
		}
	}

	@Override
	public void usePersistentConnection() {
		this.ephemeral = false;
		synchronized (lock) {
			if (this.cloudConn != null) {
				this.cloudConn.setPersistent(true);
			} else if (service.pcsm != null) {
				service.pcsm.firePersistentConn();
			}
		}
	}
}
