/*
 * Timer task that ScheduleConnectAction schedules; when the delay ends it calls expireDelay on the
 * state machine.
 */
package io.galritix.apiimpl.android;

import java.util.TimerTask;

final class DelayedConnectTask extends TimerTask {
    DelayedConnectTask(ScheduleConnectAction action) {
        this.owner = action;
    }

    public final void run() {
        GalritixCommsStateMachine.expireDelay(this.owner.machine);
    }

    final ScheduleConnectAction owner;
}
