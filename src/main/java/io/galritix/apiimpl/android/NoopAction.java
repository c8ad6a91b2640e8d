/*
 * Action whose perform does nothing; the constructor only stores the state machine.
 */
package io.galritix.apiimpl.android;

import com.zalmerix.android.toolbox.vsm.Action;

final class NoopAction implements Action {
    NoopAction(GalritixCommsStateMachine stateMachine) {
        this.machine = stateMachine;
    }

    public final void perform() {
    }

    final GalritixCommsStateMachine machine;
}
