/*
 * Starts a connect only when the developer key, application key and instance id are all non-null.
 * Otherwise it dispatches the no-credentials event.
 */
package io.galritix.apiimpl.android;

import com.zalmerix.android.toolbox.vsm.Action;

final class CredentialsCheckAction implements Action {
    CredentialsCheckAction(GalritixCommsStateMachine stateMachine) {
        this.machine = stateMachine;
    }

    public final void perform() {
        // Clearing paused means ScheduleConnectAction later waits its normal delay instead of
        // forcing a reconnect.
        this.machine.paused = false;
        if (this.machine.service.devKey == null || this.machine.service.appKey == null || this.machine.service.instId == null) {
            GalritixCommsStateMachine.logMessage("No Credentials");
            this.machine.noCredentialsEvent.dispatch();
        } else {
            // The connect call and state 3 are written between beginEdit and commit.
            this.machine.configStore.beginEdit();
            this.machine.service.connect();
            this.machine.configStore.setState(3);
            this.machine.configStore.commit();
        }

    }

    final GalritixCommsStateMachine machine;
}
