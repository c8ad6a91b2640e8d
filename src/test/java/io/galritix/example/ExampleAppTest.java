/*
 * Drives the example app under Robolectric against a local relay. Each test starts with a fresh
 * relay that accepts a single key pair, the playfield activity, and the service the activity asked
 * to start; setup then waits until the relay lists the device's id as registered. Helpers tap the
 * canvas, advance the main looper frame by frame, and build or wait for relay messages. A Peer
 * named bob acts as the opponent: it checks what the device sends him and sends requests back
 * whose effects show up on the controller.
 */
package io.galritix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmerix.galritix.api.galritix_message;

import io.galritix.apiimpl.android.ClientJobsTest;
import io.galritix.apiimpl.android.Peer;
import io.galritix.example.gen.GameOverData;
import io.galritix.example.gen.PlayerInfo;
import io.galritix.example.gen.TapData;
import io.galritix.example.gen.TapTelegraph_gameOver_reqArg;
import io.galritix.example.gen.TapTelegraph_sendTap_reqArg;
import io.galritix.example.gen.TapTelegraph_startGame_reqArg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import relay.RelayServer;

/** The example app in its host, as a device starts it, against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppTest {
    RelayServer relay;
    PlayfieldActivity activity;
    ServiceController<GalritixService> service;
    String myId;

    @Before
    public void launch() throws Exception {
        ClientJobsTest.newProcess();
        // Only this dev and app key pair is accepted, so Peer and request must use the same keys;
        // the port and keystore are the relay's defaults.
        relay = RelayServer.start("keys=YOUR_DEV_KEY:YOUR_APP_KEY");
        activity = Robolectric.buildActivity(PlayfieldActivity.class).setup().get();
        // Robolectric records a service start without running it, so the test checks that the
        // activity asked for GalritixService and then starts the service by hand with that same
        // intent.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GalritixService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(GalritixService.class, started).create().startCommand(0, 1);
        myId = PlayfieldActivity.getGalritixId(activity);
        // Setup finishes only once the relay lists this id under the app key, so every test starts
        // out registered.
        ClientJobsTest.await(() -> relay.registeredUsers("YOUR_APP_KEY").contains(myId));
    }

    @After
    public void close() throws Exception {
        service.destroy();
        relay.close();
    }

    void touch() {
        CanvasView canvas = (CanvasView) activity.findViewById(R.id.canvas);
        // A single ACTION_DOWN at (10, 10) counts as a tap; no ACTION_UP follows it.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each step moves the main looper's clock forward by one frame period and runs
            // whatever is due, so n steps equal n frames of game time.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Controller.FRAME_MS));
        }
    }

    static galritix_message next(Peer peer, String method) throws InterruptedException {
        // Messages with other methods are dropped for good, so calls must come in the order the
        // device sends. Ten seconds with nothing arriving ends the search.
        for (galritix_message m; (m = peer.receive()) != null;) {
            if (m.method.equals(method)) {
                return m;
            }
        }
        throw new AssertionError("no " + method);
    }

    /**
     * Builds a message from bob to this device under the test key pair; the caller picks the
     * message id and method, and msg_type is left unset here.
     */
    galritix_message request(String id, String method, StringBuffer payload) {
        galritix_message m = new galritix_message();
        m.dev_key = "YOUR_DEV_KEY";
        m.api_key = "YOUR_APP_KEY";
        m.oa_app_user_id = "bob";
        m.da_app_user_id = myId;
        m.message_id = id;
        m.method = method;
        m.payload = payload.toString();
        return m;
    }

    @Test
    public void theDeviceKeepsOneGalritixIdShowsItAndRegistersAsIt() {
        assertEquals(myId, PlayfieldActivity.getGalritixId(activity));
        assertTrue(((TextView) activity.findViewById(R.id.my_id)).getText().toString().contains(myId));
    }

    @Test
    public void aSoloGameScoresClearedHurdlesEndsOnACollisionAndKeepsTheHiScore() {
        Controller game = activity.controller;
        touch();
        assertTrue(game.running);
        // Plays by itself: each frame it finds the first uncleared hurdle and taps when the player
        // is near it, until two hurdles are cleared or the game ends.
        while (game.running && game.score < 2) {
            Hurdle next = null;
            for (Hurdle h : game.hurdles) {
                if (!h.cleared) {
                    next = h;
                    break;
                }
            }
            // Both sides are scaled by yScale. A tap fires when the player's position plus
            // PLAYER_SIZE passes the hurdle's y1 minus a 60-unit margin while deltaY is positive.
            if ((game.playerY + Controller.PLAYER_SIZE) * Controller.yScale > next.y1 - 60 * Controller.yScale
                    && game.deltaY > 0) {
                touch();
            }
            frames(1);
        }
        assertEquals(2, game.score);
        // After the last tap, 200 frames are given for a collision to end the game.
        frames(200);
        assertFalse(game.running);
        // The best score is read from the HI_SCORE key in the default shared preferences, with 0
        // as the fallback when the key is absent.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("HI_SCORE", 0));
    }

    @Test
    public void gamesAreStartedTappedAndEndedInStepWithTheOpponent() throws Exception {
        Peer bob = new Peer("YOUR_DEV_KEY", "YOUR_APP_KEY", "bob");
        ((EditText) activity.findViewById(R.id.opponent_id)).setText("bob");
        touch();
        PlayerInfo info = new TapTelegraph_startGame_reqArg(next(bob, "startGame").payload).getPlayerInfo();
        assertEquals(myId, info.getGalritixId());
        assertEquals(activity.controller.gameId, info.getGameId());
        assertEquals(activity.controller.gameSeed, info.getGameSeed());
        // The second touch must send bob a tap with index 0 under the same game id.
        touch();
        TapData tap = new TapTelegraph_sendTap_reqArg(next(bob, "sendTap").payload).getTapData();
        assertEquals(0, tap.getIndex());
        assertEquals(activity.controller.gameId, tap.getGameId());
        // 300 frames without taps must end the game, which sends gameOver to bob.
        frames(300);
        GameOverData over = new TapTelegraph_gameOver_reqArg(next(bob, "gameOver").payload).getGameOverData();
        assertEquals(activity.controller.gameId, over.getGameId());

        PlayerInfo theirs = new PlayerInfo();
        theirs.setGalritixId("bob");
        theirs.setGameId("bobs-game");
        theirs.setGameSeed(77);
        TapTelegraph_startGame_reqArg start = new TapTelegraph_startGame_reqArg();
        start.setPlayerInfo(theirs);
        // Bob starts his own game. The device must reply with a response-type startGame message
        // and adopt bob's game id and seed 77.
        bob.send(request("b.1", "startGame", start.serialise()));
        galritix_message answer = next(bob, "startGame");
        assertEquals(galritix_message.MSGTYPE_RSP, answer.msg_type);
        ClientJobsTest.await(() -> "bobs-game".equals(activity.controller.gameId));
        assertEquals(77, activity.controller.gameSeed);

        // A single-line payload written by hand, which the device must answer with an error-type
        // sendTap message.
        bob.send(request("b.2", "sendTap", new StringBuffer("1.1: \"bobs-game\"\n")));
        assertEquals(galritix_message.MSGTYPE_ERR, next(bob, "sendTap").msg_type);

        GameOverData theirEnd = new GameOverData();
        theirEnd.setGameId("bobs-game");
        theirEnd.setScore(7);
        TapTelegraph_gameOver_reqArg end = new TapTelegraph_gameOver_reqArg();
        end.setGameOverData(theirEnd);
        bob.send(request("b.3", "gameOver", end.serialise()));
        // Bob's gameOver with a score of 7 must show up as the controller's opponent score.
        ClientJobsTest.await(() -> activity.controller.opponentScore == 7);
    }
}
