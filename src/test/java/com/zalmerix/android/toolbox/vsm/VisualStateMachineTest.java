/*
 * Checks a small event-driven state machine that is rebuilt before each test. Four states append
 * their names to a shared list when entered, and three no-argument events drive them: go moves a
 * to b, next moves b to pass, pass falls through by default to a, and back moves c to a. Each test
 * dispatches events, then reads the list and the current state. This shows which transitions ran,
 * which events were dropped or held in the queue, and how an entry action that throws or
 * dispatches is handled.
 */
package com.zalmerix.android.toolbox.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melviza.common.DebugLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VisualStateMachineTest {
    /**
     * Filled by the states' entry actions; tests compare its toString with the expected order of
     * entries.
     */
    final List<String> entered = new ArrayList<String>();
    /**
     * The name T is also the log tag the dump test reads.
     */
    final VisualStateMachine machine = new VisualStateMachine("T");
    NoArgState a, b, c, pass;
    NoArgEvent go, next, back;

    NoArgState state(final String name) {
        // The entry action appends the state's name, but setCurrentState does not run it, since
        // the first test's list starts at b rather than a.
        return new NoArgState(machine, name, () -> entered.add(name), (byte) 0);
    }

    @Before
    public void build() {
        a = state("a");
        b = state("b");
        c = state("c");
        pass = state("pass");
        go = machine.addEventWithNoArg("go");
        next = machine.addEventWithNoArg("next", true);
        back = machine.addEventWithNoArg("back");
        // addTransition is called on the target state with the source and the event, so this line
        // lets go move a to b, as the dump's edge "a" -> "b" shows.
        b.addTransition(a, go);
        pass.addTransition(b, next);
        a.setDefault(pass);
        a.addTransition(c, back);
        // Every test starts in a, and setting it this way adds nothing to entered.
        machine.setCurrentState(a);
    }

    @Test
    public void eventsTakeTransitionsRunEntryActionsAndPassThroughDefaults() {
        // go moves a to b and runs b's entry action.
        go.dispatch();
        assertEquals("b", machine.getCurrentState().name);
        // next moves b to pass, whose default then moves on to a at once, so two entry actions run
        // in this one dispatch.
        next.dispatch();
        assertEquals("[b, pass, a]", entered.toString());
        assertEquals("a", machine.getCurrentState().name);
    }

    @Test
    public void aNonQueueableEventIsDroppedWithoutATransitionButAQueueableOneWaits() {
        // next, made with the extra true argument, has no transition from a and is dropped.
        next.dispatch();
        // back has no transition from a either, but it stays queued.
        back.dispatch();
        // go still takes a to b while back waits, and back stays queued because b has no back
        // transition.
        go.dispatch();
        assertEquals("[b]", entered.toString());
        // From c the queued back now applies, moving c to a and adding a to the list.
        machine.setCurrentState(c);
        machine.processEvents();
        assertEquals("[b, a]", entered.toString());
    }

    @Test
    public void anEntryActionThatThrowsDoesNotStopLaterEvents() {
        // back moves a to d, and the exception from d's entry action comes out of dispatch to the
        // caller.
        NoArgState d = new NoArgState(machine, "d", () -> {
            throw new IllegalStateException("boom");
        }, (byte) 0);
        d.addTransition(a, back);
        try {
            back.dispatch();
            fail();
        } catch (IllegalStateException expected) {
        }
        // The state is set back to a so that go's a-to-b transition applies whatever state the
        // failed step left.
        machine.setCurrentState(a);
        go.dispatch();
        assertEquals("b", machine.getCurrentState().name);
    }

    @Test
    public void eventsFromAnEntryActionAreHandledAfterThatStepAndAQueuedNonQueueableIsNotDoubled() {
        // Both dispatches inside the entry action return before "d done" is added, so events
        // raised during a step wait until that step ends.
        NoArgState d = new NoArgState(machine, "d", () -> {
            entered.add("d");
            next.dispatch();
            next.dispatch();
            entered.add("d done");
        }, (byte) 0);
        NoArgState e = state("e");
        d.addTransition(a, back);
        e.addTransition(d, next);
        // back moves a to d, and d's action runs to completion. The held next then moves d to e,
        // and e is entered only once although next was dispatched twice.
        back.dispatch();
        assertEquals("[d, d done, e]", entered.toString());
    }

    @Test
    public void purgeEventsDropsQueuedEvents() {
        machine.setCurrentState(c);
        // c has no go transition, so go is queued; without the purge, processEvents from a would
        // take go to b and the list would read [b].
        go.dispatch();
        machine.purgeEvents();
        machine.setCurrentState(a);
        machine.processEvents();
        assertEquals("[]", entered.toString());
    }

    @Test
    public void dumpLogsTheGraphInDotFormat() throws Exception {
        // The application's package version name is set before DebugLog.isTestDevice is called
        // with the application, and dump then writes to the log tag T.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "9.99.99";
        DebugLog.isTestDevice(RuntimeEnvironment.getApplication());
        machine.dump();
        String log = ShadowLog.getLogsForTag("T").toString();
        assertTrue(log.contains("digraph fred{"));
        // Edges run from source to target with the event name and parentheses as label; for the
        // default from pass to a only the edge itself is checked.
        assertTrue(log.contains("\"a\" -> \"b\" [label=\"go()\"]"));
        assertTrue(log.contains("\"pass\" -> \"a\""));
    }
}
