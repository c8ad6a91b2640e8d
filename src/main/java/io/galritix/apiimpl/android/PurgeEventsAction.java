package io.galritix.apiimpl.android;

import com.zalmerix.android.toolbox.vsm.Action;

final class PurgeEventsAction implements Action {
    PurgeEventsAction(GalritixCommsStateMachine stateMachine) {
        this.machine = stateMachine;
    }

    /**
     * Wraps purgeEvents so it can run as a transition step.
     */
    public final void perform() {
        this.machine.purgeEvents();
    }

    final GalritixCommsStateMachine machine;
}
