/*
 * On entering the connected state, records the connect time, clears enabled and the timer, and
 * gives apiImpl the machine's cloud connection.
 */
package io.galritix.apiimpl.android;

import com.zalmerix.android.toolbox.vsm.Action;

final class ConnectedAction implements Action {
    ConnectedAction(GalritixCommsStateMachine stateMachine) {
        this.machine = stateMachine;
    }

    public final void perform() {
        machine.connectTime = System.currentTimeMillis();
        machine.enabled = false;
        machine.clearTimer();
        machine.apiImpl.setCloudConn(machine.cloudConn);
    }

    final GalritixCommsStateMachine machine;
}
