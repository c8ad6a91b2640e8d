/*
 * State machine action that asks the machine's apiImpl to drop its cloud connection through
 * clrCloudConn.
 */
package io.galritix.apiimpl.android;

import com.zalmerix.android.toolbox.vsm.Action;

final class ClearConnAction implements Action {
    ClearConnAction(GalritixCommsStateMachine stateMachine) {
        this.machine = stateMachine;
    }

    public final void perform() {
        this.machine.apiImpl.clrCloudConn();
    }

    final GalritixCommsStateMachine machine;
}
