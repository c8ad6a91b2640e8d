/*
 * State machine action that asks the service to close its current cloud connection, if there is
 * one.
 */
package io.galritix.apiimpl.android;

import com.zalmerix.android.toolbox.vsm.Action;

final class DisconnectAction implements Action {
    DisconnectAction(GalritixCommsStateMachine stateMachine) {
        this.machine = stateMachine;
    }

    public final void perform() {
        this.machine.service.disconnectCloud();
    }

    final GalritixCommsStateMachine machine;
}
