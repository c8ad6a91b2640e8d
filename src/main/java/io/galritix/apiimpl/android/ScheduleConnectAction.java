/*
 * Decides the next connect step. When apiImpl wants a persistent connection and enabled is false,
 * it dispatches persistentConnEvent. Otherwise a paused machine dispatches configModifiedEvent at
 * once, and an unpaused one dispatches delayExpiredEvent now or after delayMs through a Timer.
 */
package io.galritix.apiimpl.android;

import com.zalmerix.android.toolbox.vsm.Action;

import java.util.Timer;

final class ScheduleConnectAction implements Action {
    ScheduleConnectAction(GalritixCommsStateMachine stateMachine) {
        this.machine = stateMachine;
    }

    public final void perform() {
        // Any earlier timer is cancelled, so at most one delayed connect is pending.
        if (machine.timer != null) {
            machine.timer.cancel();
            machine.timer = null;
        }

        // For example, persistence wanted with enabled false takes the else branch; once
        // MarkPersistentAction sets enabled, this branch runs instead.
        if (!this.machine.apiImpl.shouldUsePersistentConn() || this.machine.enabled) {
            if (this.machine.paused) {
                GalritixCommsStateMachine.logMessage("Forced Reconnect");
                this.machine.configModifiedEvent.dispatch();
            } else {
                long delay = machine.delayMs;
                GalritixCommsStateMachine.logMessage("Delay by " + delay + " milliseconds");
                // A zero delay dispatches at once, without creating a timer.
                if (delay == 0L) {
                    this.machine.delayExpiredEvent.dispatch();
                } else {
                    // The new timer is created under timerLock; its task calls expireDelay when
                    // the delay ends.
                    synchronized (this.machine.timerLock) {
                        this.machine.timer = new Timer();
                        this.machine.timer.schedule(new DelayedConnectTask(this), delay);
                    }
                }
            }
        } else {
            GalritixCommsStateMachine.logMessage("Persistent Connection Requested");
            this.machine.persistentConnEvent.dispatch();
        }

    }

    final GalritixCommsStateMachine machine;
}
