/*
 * Marks the machine paused and drops its cloud connection; while paused, ScheduleConnectAction
 * dispatches configModifiedEvent instead of waiting.
 */
package io.galritix.apiimpl.android;

import com.zalmerix.android.toolbox.vsm.Action;

final class ForceDisconnectAction implements Action {
    ForceDisconnectAction(GalritixCommsStateMachine stateMachine) {
        this.machine = stateMachine;
    }

    public final void perform() {
        machine.paused = true;
        machine.cloudConn.disconnect();
    }

    final GalritixCommsStateMachine machine;
}
