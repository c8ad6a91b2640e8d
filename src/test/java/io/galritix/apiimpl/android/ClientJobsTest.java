/*
 * Runs the Android client's service under Robolectric against a local relay server started for
 * each test. It covers registration, requests and responses between users, transport options on
 * the wire, expiry of queued requests, keep-alives, ephemeral connections, push wake-ups and
 * teardown. Each test first clears GalritixAPI's per-process state and starts a relay that accepts
 * the DEV and APP keys. Callback results are caught by a Recorder and polled with await, which
 * also runs the main looper so that posted work proceeds. A Peer plays a second user, bob, sending
 * and receiving messages through the relay.
 */
package io.galritix.apiimpl.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.zalmerix.galritix.api.GalritixAPI;
import com.zalmerix.galritix.api.GalritixAPIHandler;
import com.zalmerix.galritix.api.GalritixAPIIBResponseHandler;
import com.zalmerix.galritix.api.GalritixAPIOBResponseHandler;
import com.zalmerix.galritix.api.GalritixAPIRequestReceiver;
import com.zalmerix.galritix.api.GalritixTransportOptions;
import com.zalmerix.galritix.api.galritix_message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import relay.RelayServer;

/** The client's jobs, run from the service as an app starts it, against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClientJobsTest {
    RelayServer relay;
    ServiceController<GalritixService> service;
    /**
     * Handler for the user alice, passed to register and sendRequest.
     */
    final Recorder alice = new Recorder();

    /** Records what the API hands to a registration or response handler. */
    static final class Recorder implements GalritixAPIHandler, GalritixAPIIBResponseHandler {
        /**
         * volatile so that values set in callbacks are visible to await's polling loop if the API
         * calls back on another thread.
         */
        volatile String outcome;
        volatile String response;
        volatile int errorCode;

        public void registerSuccess() { outcome = "success"; }
        public void registerFailure() { outcome = "failure"; }
        public void remoteResponse(String payload) { response = payload; }
        public void error(int code, String text) { errorCode = code; }
    }

    /** GalritixAPI is one per process: each test starts from a new one, as a new process would. */
    public static void newProcess() throws Exception {
        // The static impl field is private, so it is cleared by reflection, while the public
        // instance field is reset directly.
        Field impl = GalritixAPI.class.getDeclaredField("impl");
        impl.setAccessible(true);
        impl.set(null, null);
        GalritixAPI.instance = null;
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 seconds before failing with timed out. Each round runs the main
        // looper's pending tasks and sleeps 20 ms so other threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Before
    public void setUp() throws Exception {
        newProcess();
        // The WRONG-key test relies on the relay refusing any API key other than APP.
        relay = RelayServer.start("keys=DEV:APP", "project=4242");
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            // Some tests destroy the service themselves and null the field, so it is destroyed
            // here only if still set.
            service.destroy();
        }
        relay.close();
    }

    void startService() {
        // Creates the service and delivers a start command with start id 1 before any API call.
        service = Robolectric.buildService(GalritixService.class).create().startCommand(0, 1);
    }

    void registerAlice() throws Exception {
        startService();
        GalritixAPI.register("DEV", "APP", "alice", alice);
        // Waits for either registerSuccess or registerFailure.
        await(() -> alice.outcome != null);
        assertEquals("success", alice.outcome);
    }

    @Test
    public void registerLeadsToRegisterSuccess() throws Exception {
        registerAlice();
        // The relay lists alice among the users registered under APP.
        assertTrue(relay.registeredUsers("APP").contains("alice"));
    }

    @Test
    public void registerWithAKeyPairTheRelayRefusesLeadsToRegisterFailure() throws Exception {
        startService();
        GalritixAPI.register("DEV", "WRONG", "alice", alice);
        await(() -> alice.outcome != null);
        assertEquals("failure", alice.outcome);
    }

    @Test
    public void aRequestReachesAnotherUserAndItsResponseComesBack() throws Exception {
        registerAlice();
        Peer bob = new Peer("DEV", "APP", "bob");
        GalritixAPI.getInstance().sendRequest(alice, null, "bob", "ping", "hello");

        galritix_message request = bob.receive();
        assertEquals("alice", request.oa_app_user_id);
        assertEquals("ping", request.method);
        assertEquals("hello", request.payload);
        assertEquals(galritix_message.MSGTYPE_REQ, request.msg_type);

        // The response starts as a copy of the request so it keeps the message id and keys; then
        // the users are swapped and the type set to response.
        galritix_message response = request.dupe();
        response.oa_app_user_id = "bob";
        response.da_app_user_id = "alice";
        response.msg_type = galritix_message.MSGTYPE_RSP;
        response.payload = "pong";
        bob.send(response);
        // The relay answers bob's send with code 200 before alice's handler is awaited.
        bob.assertCode(200);
        await(() -> alice.response != null);
        assertEquals("pong", alice.response);
    }

    @Test
    public void aRegisteredReceiverGetsAnIncomingRequestAndItsAnswerGoesBack() throws Exception {
        final String[] got = new String[1];
        // The receiver for method ask is registered before alice registers, so it is in place when
        // bob's request arrives.
        GalritixAPI.getInstance().registerReqReceiver(new GalritixAPIRequestReceiver() {
            public void incomingRequest(GalritixAPIOBResponseHandler responder, String payload) {
                got[0] = payload;
                responder.send("answer to " + payload);
            }
        }, "ask");
        registerAlice();
        Peer bob = new Peer("DEV", "APP", "bob");
        galritix_message request = new galritix_message();
        request.dev_key = "DEV";
        request.api_key = "APP";
        request.oa_app_user_id = "bob";
        request.da_app_user_id = "alice";
        request.message_id = "7.1";
        request.method = "ask";
        request.payload = "question";
        bob.send(request);
        bob.assertCode(200);

        // The answer keeps the request's message id 7.1 and comes back typed as a response.
        galritix_message answer = bob.receive();
        assertEquals("question", got[0]);
        assertEquals("7.1", answer.message_id);
        assertEquals(galritix_message.MSGTYPE_RSP, answer.msg_type);
        assertEquals("answer to question", answer.payload);
    }

    @Test
    public void transportOptionsReachTheWireAsOptions() throws Exception {
        registerAlice();
        Peer bob = new Peer("DEV", "APP", "bob");
        GalritixTransportOptions opts = new GalritixTransportOptions();
        opts.setScheduledDelay(60);
        opts.setValidityPeriod(300);
        opts.setHighPriority();
        // A service option named PRIORITY does not replace the value from setHighPriority, and
        // other service options follow the standard ones in the order set.
        opts.setServiceOption("PRIORITY", "ignored");
        opts.setServiceOption("COLOUR", "blue");
        GalritixAPI.getInstance().sendRequest(alice, opts, "bob", "ping", "");

        galritix_message request = bob.receive();
        String[] keys = { "SCHEDULED", "EXPIRY", "PRIORITY", "COLOUR" };
        String[] values = { "60", "300", "1", "blue" };
        // Exactly four options reach bob, in order: delay as SCHEDULED 60, validity as EXPIRY 300,
        // high priority as PRIORITY 1, then COLOUR.
        assertEquals(4, request.options.length);
        for (int i = 0; i < 4; i++) {
            assertEquals(keys[i], request.options[i].key);
            assertEquals(values[i], request.options[i].value);
        }
    }

    @Test
    public void aQueuedRequestPastItsValidityFailsLocallyWith1001() throws Exception {
        // alice never registers, so the first request stays queued.
        startService();
        GalritixTransportOptions opts = new GalritixTransportOptions();
        opts.setValidityPeriod(1);
        GalritixAPI.getInstance().sendRequest(alice, opts, "bob", "ping", "");
        Thread.sleep(1100);
        // The error is checked with no wait, so it reaches alice during this second call, once 1.1
        // s has passed the first request's 1 s validity.
        GalritixAPI.getInstance().sendRequest(new Recorder(), null, "bob", "ping", "");
        assertEquals(1001, alice.errorCode);
    }

    @Test
    public void theTestServerOptionSendsTheNextConnectionToTheTestHost() throws Exception {
        // Set before the service connects, so the connection made for registration comes from the
        // test host address.
        GalritixAPI.setOption("USE_TEST_SERVER", "1");
        registerAlice();
        assertEquals("127.0.0.2", relay.accepted.get(relay.accepted.size() - 1));
    }

    @Test
    public void aPersistentConnectionAnswersKeepAlivesAndStays() throws Exception {
        registerAlice();
        // Advances the main looper a second per poll until the relay has seen the keep-alive nop
        // 002, and alice must still be registered afterwards.
        await(() -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return relay.received.toString().contains("nop 002");
        });
        assertTrue(relay.registeredUsers("APP").contains("alice"));
    }

    @Test
    public void anEphemeralConnectionIsDroppedWhenIdleAndMadeAgainForARequest() throws Exception {
        // Chosen before registering, so the connection made for registration is the ephemeral
        // kind.
        GalritixAPI.useEphemeralConnection();
        registerAlice();
        Peer bob = new Peer("DEV", "APP", "bob");
        // Advances time a second per poll until the idle connection is closed and the relay drops
        // alice.
        await(() -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !relay.registeredUsers("APP").contains("alice");
        });
        // Sending again must reconnect, since the request then reaches bob.
        GalritixAPI.getInstance().sendRequest(alice, null, "bob", "ping", "again");
        await(() -> !bob.inbox.isEmpty());
        assertEquals("again", bob.receive().payload);
    }

    @Test
    public void aPushWakeUpMakesTheServiceConnect() throws Exception {
        // With the relay closed, alice's first registration attempt cannot connect.
        relay.close();
        startService();
        GalritixAPI.register("DEV", "APP", "alice", alice);
        Thread.sleep(500);
        // the attempt with no relay fails once its banner wait is over; the next waits 15 minutes
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The relay comes back, but the service only tries again when woken.
        relay = RelayServer.start("keys=DEV:APP");
        // a forwarded intent without extras is no push
        Robolectric.buildIntentService(GalritixGCMIntentService.class, new Intent()).create().handleIntent();
        Thread.sleep(500);
        // After the intent without extras, alice still has no outcome, so no connection was made.
        assertNull(alice.outcome);

        Context app = RuntimeEnvironment.getApplication();
        // The receiver is registered for the push RECEIVE action and forwards to
        // GalritixGCMIntentService. The shadow application records that start, and the test then
        // runs the intent service with the recorded intent.
        app.registerReceiver(new GalritixGCMBroadcastReceiver(app.getPackageName(), GalritixGCMIntentService.class.getName()) {
        }, new IntentFilter("com.google.android.c2dm.intent.RECEIVE"));
        // A broadcast carrying message_type gcm counts as a push, unlike the intent without extras
        // above.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GalritixGCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GalritixGCMIntentService.class, started).create().handleIntent();
        await(() -> alice.outcome != null);
        assertEquals("success", alice.outcome);
    }

    @Test
    public void aFailedPushRegistrationKeepsTheStoredId() throws Exception {
        startService();
        // The service already holds a stored id, and an empty project number makes the push
        // registration fail.
        service.get().gcmRegId = "stored";
        GalritixService.googleProjectNumber = "";
        RegisterGcmTask task = new RegisterGcmTask(service.get());
        task.execute();
        // get blocks until the background work ends; idling the main looper then runs any result
        // delivered there.
        task.get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("stored", service.get().gcmRegId);
    }

    @Test
    public void destroyingTheServiceClosesItsConnectionAndEndsItsSelectorThread() throws Exception {
        registerAlice();
        // The selector thread is taken before destroy so the test can join it afterwards.
        Thread selector = service.get().socketManager;
        service.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        service = null;
        await(() -> !relay.registeredUsers("APP").contains("alice"));
        selector.join(5000);
        assertFalse(selector.isAlive());
    }

    @Test
    public void afterUnregisterNoRequestIsSent() throws Exception {
        registerAlice();
        Peer bob = new Peer("DEV", "APP", "bob");
        GalritixAPI.unregister();
        // Sent after unregister; a second later neither bob nor the relay has seen a
        // galritix_send_msg request.
        GalritixAPI.getInstance().sendRequest(alice, null, "bob", "ping", "");
        Thread.sleep(1000);
        assertTrue(bob.inbox.isEmpty());
        assertFalse(relay.received.toString().contains("galritix_send_msg"));
    }
}
