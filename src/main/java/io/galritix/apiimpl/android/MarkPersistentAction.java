/*
 * Sets enabled, which lets ScheduleConnectAction go on to a delayed connect even when apiImpl
 * wants a persistent connection.
 */
package io.galritix.apiimpl.android;

import com.zalmerix.android.toolbox.vsm.Action;

final class MarkPersistentAction implements Action {
    MarkPersistentAction(GalritixCommsStateMachine stateMachine) {
        this.machine = stateMachine;
    }

    public final void perform() {
        this.machine.enabled = true;
    }

    final GalritixCommsStateMachine machine;
}
