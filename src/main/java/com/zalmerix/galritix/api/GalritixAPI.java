/*
 * Process-wide facade that keeps configuration until a transport impl arrives. Static setters
 * record the connection mode, options and registration on the singleton, and forward them to impl
 * only once it is set. setAPIImpl accepts the first impl and replays the recorded state into it.
 * Outgoing requests get unique message ids, and their handlers wait in pendingResponses, which
 * baseApi consults when the impl reports replies or errors.
 */
package com.zalmerix.galritix.api;

import java.util.Enumeration;
import java.util.Hashtable;

public class GalritixAPI {
    /**
     * requestCounter and idPrefix are read and changed only while holding lock.
     */
    private static int requestCounter = 0;
    private static Object lock = new Object();
    private static String idPrefix = null;
    private static String TAG = "GalritixAPI";

    public static GalritixAPI instance;
    static GalritixAPIImpl impl = null;

    // -------------------- private data --------------------
    private String registrationId = null;
    private String registrationKey = null;
    private String registrationSecret = null;
    /**
     * Holds every option ever set so that setAPIImpl can replay them; setting a key again replaces
     * its value.
     */
    private Hashtable options = new Hashtable();
    private boolean ephemeral;

    /**
     * Keyed by message id; BaseApiDispatcher removes an entry when its response or error arrives.
     */
    Hashtable pendingResponses = new Hashtable();
    GalritixAPIHandler registrationHandler;
    Hashtable requestReceivers = new Hashtable();

    GalritixBaseAPI baseApi;
    String source;

    private GalritixAPI() {
        baseApi = new BaseApiDispatcher(this);
    }

    private static String nextMessageId() {
        synchronized (lock) {
            if (idPrefix == null) {
                // The prefix is fixed on first use, so ids run "0.<millis>", "1.<millis>" and so
                // on; they stay unique within a run.
                idPrefix = "." + System.currentTimeMillis();
            }
            return "" + (requestCounter++) + idPrefix;
        }
    }

    public static GalritixAPI getInstance() {
        synchronized (lock) {
            // Uses the same lock as nextMessageId, so only one instance is ever created.
            if (instance == null) {
                instance = new GalritixAPI();
            }
            return instance;
        }
    }

    public static void register(String devKey, String appKey, String instId, GalritixAPIHandler handler) {
        getInstance()._register(devKey, appKey, instId, handler);
    }

    public static void setAPIImpl(GalritixAPIImpl impl) {
        // Only the first impl is taken; later calls do nothing. Replay order is connection mode,
        // then options, then registration, so the impl is configured before it registers.
        if (GalritixAPI.impl == null) {
            GalritixAPI.impl = impl;
            GalritixAPI api = getInstance();
            if (api.ephemeral) {
                impl.useEphemeralConnection();
            } else {
                impl.usePersistentConnection();
            }
            // push options down to the impl
            Enumeration items = api.options.keys();
            while (items.hasMoreElements()) {
                String key = (String)items.nextElement();
                impl.setOption(key, (String)api.options.get(key));
            }
            // The registration is replayed only if register was called and no unregister came
            // after it.
            if (api.registrationId != null) {
                impl.register(api.registrationId, api.registrationKey, api.registrationSecret);
            }
        }
    }

    public static void setOption(String key, String value) {
        getInstance().options.put(key, value);
        if (impl != null) {
            impl.setOption(key, value);
        }
    }

    public static void unregister() {
        getInstance()._unregister();
    }

    public static void useEphemeralConnection() {
        getInstance()._useEphemeralConnection();
    }

    public static void usePersistentConnection() {
        // ephemeral starts false, so persistent is the mode replayed when neither setter has been
        // called.
        getInstance().ephemeral = false;
        if (impl != null) {
            impl.usePersistentConnection();
        }
    }

    public void _register(String devKey, String appKey, String instId, GalritixAPIHandler handler) {
        // Stored even while impl is null so that setAPIImpl can replay it. The handler later gets
        // the outcome through BaseApiDispatcher.
        registrationHandler = handler;
        registrationId = devKey;
        registrationKey = appKey;
        registrationSecret = instId;
        if (impl != null) {
            impl.register(devKey, appKey, instId);
        }
    }

    /**
     * Forgets the stored registration, so a later impl gets none replayed.
     */
    public void _unregister() {
        registrationId = null;
        registrationKey = null;
        registrationSecret = null;
        if (impl != null) {
            impl.unregister();
        }
    }

    public void _useEphemeralConnection() {
        ephemeral = true;
        if (impl != null) {
            impl.useEphemeralConnection();
        }
    }

    // -------------------- getters --------------------
    public GalritixBaseAPI getBaseApi() {
        return baseApi;
    }

    // -------------------- server-side API --------------------
    public void registerReqReceiver(GalritixAPIRequestReceiver receiver, String method) {
        System.out.println("Register a receiver for '" + method + "'");
        // One receiver per method name; registering the same method again replaces the earlier
        // receiver.
        requestReceivers.put(method, receiver);
    }

    // -------------------- client-side API --------------------
    public void sendRequest(GalritixAPIIBResponseHandler handler, GalritixTransportOptions opts, String dst, String method) {
        // Sends an empty payload.
        sendRequest(handler, opts, dst, method, "");
    }

    public void sendRequest(GalritixAPIIBResponseHandler handler, GalritixTransportOptions opts, String dst, String method, String payload) {
        // impl must be set before this call, since it is dereferenced here.
        GalritixAPIMessage msg = new GalritixAPIMessage(opts, impl.getTimestamp(), source, dst, nextMessageId(), false, method, payload);
        // The handler is stored before send, so a response delivered during send still finds it.
        pendingResponses.put(msg.getMsgId(), handler);
        impl.send(msg);
    }
}
