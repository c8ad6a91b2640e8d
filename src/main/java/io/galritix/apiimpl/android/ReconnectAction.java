package io.galritix.apiimpl.android;

import com.zalmerix.android.toolbox.vsm.Action;

final class ReconnectAction implements Action {
    ReconnectAction(GalritixCommsStateMachine stateMachine) {
        this.machine = stateMachine;
    }

    /**
     * Clears any pending timer before computing the next delay, so an older timer does not also
     * fire.
     */
    public final void perform() {
        machine.clearTimer();
        GalritixCommsStateMachine.expireDelay(machine);
    }

    final GalritixCommsStateMachine machine;
}
