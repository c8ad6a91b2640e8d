/*
 * Runs the connection lifecycle on top of VisualStateMachine. Each named state is built with an
 * action object, named no-argument events are registered, and addTransition and setDefault wire
 * states to events. Other classes dispatch events through the fire methods, guiStarted, guiStopped
 * and start. Five events are marked nonQueueable: guiResumed, guiPaused, queueActivity,
 * disconnected and failedToConnect. A delay Timer is guarded by timerLock, and expireDelay cancels
 * it before dispatching delayExpired. delayMs starts at 900000 ms and resetDelay restores that
 * value.
 */
package io.galritix.apiimpl.android;

import com.melviza.common.DebugLog;
import com.melviza.common.appstate.AppState;
import com.zalmerix.android.toolbox.vsm.NoArgEvent;
import com.zalmerix.android.toolbox.vsm.NoArgState;
import com.zalmerix.android.toolbox.vsm.VisualStateMachine;

import java.util.Timer;

public class GalritixCommsStateMachine extends VisualStateMachine {
	
	NoArgEvent guiResumedEvent;
	NoArgEvent guiPausedEvent;
	NoArgEvent configModifiedEvent;
	NoArgEvent configIncompleteEvent;
	NoArgEvent queueActivityEvent;
	NoArgEvent pushReceivedEvent;
	NoArgEvent persistentConnEvent;
	NoArgEvent noCredentialsEvent;
	NoArgEvent connectedEvent;
	NoArgEvent disconnectedEvent;
	NoArgEvent failedToConnectEvent;
	NoArgEvent delayExpiredEvent;
	NoArgState delayState;
	NoArgState popDelayState;
	NoArgState connectingState;
	NoArgState connectedState;
	NoArgState disconnectedState;
	NoArgState failedToConnectState;
	NoArgState purgeEventsState;
	NoArgState forceDisconnectState;
	NoArgState startState;
	NoArgState startReconnectState;
	NoArgEvent startEvent;
	CloudConn cloudConn;
	NoArgEvent alwaysOnEvent;
	Timer timer;
	Object timerLock = new Object();
	GalritixAPIAndroidImpl apiImpl;
	GalritixService service;
	AppState configStore;
	/**
	 * Delay in milliseconds; 900000 is 15 minutes.
	 */
	long delayMs = 0;
	boolean paused = false;
	boolean enabled = true;
	long connectTime;

	protected long getConnectTime() { return connectTime; }
	
	
	protected GalritixCommsStateMachine(GalritixService inService) {
		super("pCSM");
		this.apiImpl = inService.apiImpl;
		setDatalogEnabled();
		this.configStore = new AppState(inService);
		// Each state gets its action when it is built, so entering a state runs that action object
		// with this machine.
		this.startState = new NoArgState(this, "start", new NoopAction(this), (byte) 0);
		this.connectingState = new NoArgState(this, "connecting", new CredentialsCheckAction(this), (byte) 0);
		this.forceDisconnectState = new NoArgState(this, "forceDisconnect", new DisconnectAction(this), (byte) 0);
		this.startReconnectState = new NoArgState(this, "startReconnectState", new ForceDisconnectAction(this), (byte) 0);
		this.connectedState = new NoArgState(this, "connected", new ConnectedAction(this), (byte) 0);
		this.failedToConnectState = new NoArgState(this, "failedToConnect", new MarkPersistentAction(this), (byte) 0);
		this.disconnectedState = new NoArgState(this, "disconnected", new ClearConnAction(this), (byte) 0);
		this.purgeEventsState = new NoArgState(this, "purgeEvents", new PurgeEventsAction(this), (byte) 0);
		this.delayState = new NoArgState(this, "Delay", new ScheduleConnectAction(this), (byte) 0);
		this.popDelayState = new NoArgState(this, "Pop Delay", new ReconnectAction(this), (byte) 0);

		// Events
		startEvent = this.addEventWithNoArg("start");
		guiResumedEvent = this.addEventWithNoArg("guiResumed");
		// The nonQueueable flag is set right after the event is created, before anything can
		// dispatch it.
		guiResumedEvent.nonQueueable = true;

		guiPausedEvent = this.addEventWithNoArg("guiPaused");
		guiPausedEvent.nonQueueable = true;

		configModifiedEvent = this.addEventWithNoArg("configModified");
		configIncompleteEvent = this.addEventWithNoArg("configIncomplete");
		queueActivityEvent = this.addEventWithNoArg("queueActivity");
		queueActivityEvent.nonQueueable = true;
		
		pushReceivedEvent = this.addEventWithNoArg("pushReceived");
		persistentConnEvent = this.addEventWithNoArg("persistentConn");
		noCredentialsEvent = this.addEventWithNoArg("noCredentials");
		connectedEvent = this.addEventWithNoArg("connected");
		disconnectedEvent = this.addEventWithNoArg("disconnected");
		disconnectedEvent.nonQueueable = true;

		failedToConnectEvent = this.addEventWithNoArg("failedToConnect");
		failedToConnectEvent.nonQueueable = true;

		delayExpiredEvent = this.addEventWithNoArg("delayExpired");
		alwaysOnEvent = this.addEventWithNoArg("alwaysOn");
		
		this.delayState.setDefault(this.startState);
		this.delayState.addTransition(this.connectingState, this.noCredentialsEvent);
		this.connectedState.addTransition(this.connectingState, this.connectedEvent);
		this.connectedState.addTransition(this.connectedState, this.queueActivityEvent);
		this.startReconnectState.addTransition(this.connectedState, this.configModifiedEvent);
		this.connectedState.setDefault(this.startReconnectState);
		this.disconnectedState.addTransition(this.connectedState, this.disconnectedEvent);
		
		this.purgeEventsState.setDefault(this.disconnectedState);
		this.failedToConnectState.addTransition(this.connectingState, this.failedToConnectEvent);
		this.purgeEventsState.setDefault(this.failedToConnectState);
		
		this.delayState.setDefault(this.purgeEventsState);
		
		this.connectingState.addTransition(this.popDelayState, this.delayExpiredEvent);
		this.connectingState.addTransition(this.delayState, this.delayExpiredEvent);

		this.popDelayState.addTransition(this.delayState, this.queueActivityEvent);
		this.popDelayState.addTransition(this.delayState, this.pushReceivedEvent);
		this.popDelayState.addTransition(this.delayState, this.guiResumedEvent);
		this.popDelayState.addTransition(this.delayState, this.configModifiedEvent);
		this.popDelayState.addTransition(this.delayState, this.persistentConnEvent);
		// This is the same initial value that resetDelay restores.
		this.delayMs = 900000L;

		// The machine starts in startState; nothing is dispatched during construction.
		this.setCurrentState(this.startState);
		this.service = inService;
		DebugLog.log("pCSM", "Hello from state machine");
		dump();
	}

	static void logMessage(String msg) {
		DebugLog.log("pCSM", msg);
	}

	// Restores the connection delay to its initial value
	static void resetDelay(GalritixCommsStateMachine machine) {
		machine.delayMs = 900000L;
	}

	// Cancels any pending delay timer and signals that the delay is over
	static void expireDelay(GalritixCommsStateMachine machine) {
		// The dispatch runs while timerLock is held. Java monitors are reentrant, so an action run
		// by this dispatch on the same thread can still call clearTimer.
		synchronized (machine.timerLock) {
			if (machine.timer != null) {
				machine.timer.cancel();
				machine.timer = null;
			}
			machine.delayExpiredEvent.dispatch();
		}
	}

	/**
	 * Cancels the timer without dispatching an event, and does nothing if no timer is set.
	 */
	final void clearTimer() {
		synchronized (timerLock) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}

	final void fireFailedToConnect() {
		failedToConnectEvent.dispatch();
	}

	final void attachConnection(CloudConn cloudConn) {
		// The connection is stored before dispatching, so actions run by connectedEvent can use
		// it.
		this.cloudConn = cloudConn;
		connectedEvent.dispatch();
	}
	
	final void fireDisconnected() {
		disconnectedEvent.dispatch();
	}

	final void fireConfigModified() {
		configModifiedEvent.dispatch();
	}
	
	final void firePushReceived() {
		pushReceivedEvent.dispatch();
	}
	
	/**
	 * The impl calls this from send() each time a message is queued.
	 */
	final void fireQueueActivity() {
		queueActivityEvent.dispatch();
	}

	final void firePersistentConn() {
		persistentConnEvent.dispatch();
	}

	protected void guiStarted() {
		this.log("Gui-Started");
		guiResumedEvent.dispatch();
	}

	protected void guiStopped() {
		this.log("Gui-Stopped");
		guiPausedEvent.dispatch();
	}
	
	
	protected void start() {
		DebugLog.log("pCSM" , "Starting");
		// "Started" is logged only after the dispatch, and whatever it runs, returns.
		startEvent.dispatch();
		DebugLog.log("pCSM" , "Started");
	}



	
}
