/*
 * Runs a tap-to-rise game on a CanvasView and mirrors it with one opponent through GalritixAPI. A
 * tap either starts a game, with a random id and seed, and sends startGame, or it lifts the player
 * and sends sendTap. frame is reposted every FRAME_MS on the main-looper handler; it moves the
 * player and hurdles, scores, detects hits and calls gameOver, which stops the loop and sends
 * gameOver. Incoming requests of the same three names are answered at once, and their effects are
 * posted to that handler, so they change state on the same looper as frame. onDraw paints the
 * state scaled from the 720×1280 base.
 */
package io.galritix.example;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.zalmerix.galritix.api.GalritixAPI;
import com.zalmerix.galritix.api.GalritixAPIIBResponseHandler;
import com.zalmerix.galritix.api.GalritixAPIOBResponseHandler;
import com.zalmerix.galritix.api.GalritixAPIRequestReceiver;

import java.util.ArrayList;
import java.util.UUID;

import io.galritix.example.gen.GameOverData;
import io.galritix.example.gen.PlayerInfo;
import io.galritix.example.gen.TapData;
import io.galritix.example.gen.TapTelegraph_gameOver_reqArg;
import io.galritix.example.gen.TapTelegraph_sendTap_reqArg;
import io.galritix.example.gen.TapTelegraph_startGame_reqArg;

/**
 * The game: the player falls under gravity and a tap lifts it through the openings of hurdles that
 * move in from the right. Games are started, tapped and ended in step with the opponent whose
 * Galritix ID is in the opponent field, through three requests.
 */
public class Controller implements CanvasViewUser
{
	// Hurdle's numbers are in this base size; the view's size over it gives the scales.
	static final int BASE_WIDTH = 720;
	static final int BASE_HEIGHT = 1280;
	/**
	 * These are static, so every Controller shares them. startGame sets them to the view's size
	 * over the base size, so a 1080×1920 view gives 1.5 for each; they stay 1 until a game starts
	 * on a laid-out view.
	 */
	static float xScale = 1;
	static float yScale = 1;

	static final int PLAYER_X = 180;
	static final int PLAYER_SIZE = 60;
	static final int HURDLE_WIDTH = 120;
	static final int HURDLE_SPACING = 450;
	static final int FIRST_HURDLE_X = 900;
	static final int SPEED = 8;
	static final float GRAVITY = 1.5f;
	/**
	 * With GRAVITY at 1.5 per frame, this speed reaches zero after 16 frames, so a tap lifts the
	 * player 22.5+21+…+0 = 180 base units before it falls again.
	 */
	static final int TAP_DELTA_Y = -24;
	static final int FRAME_MS = 33;

	private final Context context;
	private final CanvasView view;
	private final EditText opponentField;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint();

	// All positions below are in base coordinates.
	boolean running;
	String gameId = "";
	int gameSeed;
	ArrayList<Hurdle> hurdles = new ArrayList<Hurdle>();
	/**
	 * Base units scrolled since the start, SPEED per frame; it is only sent in tap data.
	 */
	int screenOffset;
	float playerY = BASE_HEIGHT / 2;
	float deltaY;
	int tapIndex;
	int score;
	int hiScore;

	/**
	 * A local copy of the other player: frame moves it under the same gravity, and each sendTap
	 * received resets its position and speed. It is never tested for hits.
	 */
	boolean opponentPlaying;
	float opponentY;
	float opponentDeltaY;
	/**
	 * -1 hides the opponent line in onDraw; startGame makes it 0 only when an opponent ID is
	 * filled in.
	 */
	int opponentScore = -1;

	private final Runnable frameTask = new Runnable()
	{
		@Override
		public void run()
		{
			frame();
		}
	};

	private final GalritixAPIIBResponseHandler logResponse = new GalritixAPIIBResponseHandler()
	{
		@Override
		public void error(int errCode, String errTxt)
		{
			DBG.write("Request failed: " + errCode + " " + errTxt);
		}

		@Override
		public void remoteResponse(String payload)
		{
			DBG.write("Request answered: '" + payload + "'");
		}
	};

	public Controller(Context context, CanvasView view, EditText opponentField)
	{
		this.context = context;
		this.view = view;
		this.opponentField = opponentField;
		hiScore = prefs().getInt("HI_SCORE", 0);

		// Each receiver is registered under the method name that send uses on the other device. It
		// parses the arguments, replies through answer, and posts its effect only when the
		// arguments are not corrupt.
		GalritixAPI api = GalritixAPI.getInstance();
		api.registerReqReceiver(new GalritixAPIRequestReceiver()
		{
			@Override
			public void incomingRequest(GalritixAPIOBResponseHandler responder, String reqArgs)
			{
				final TapTelegraph_startGame_reqArg arg = new TapTelegraph_startGame_reqArg(reqArgs);
				if (answer(responder, arg.isCorrupt()))
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							PlayerInfo info = arg.getPlayerInfo();
							DBG.write("startGame from '" + info.getGalritixId() + "'");
							// The opponent field is set before startGame, so opponentPlaying comes
							// out true and later sendTap and gameOver go back to the sender.
							// Calling startGame rather than tap sends no startGame back.
							Controller.this.opponentField.setText(info.getGalritixId());
							startGame(info.getGameId(), info.getGameSeed());
						}
					});
			}
		}, "startGame");
		api.registerReqReceiver(new GalritixAPIRequestReceiver()
		{
			@Override
			public void incomingRequest(GalritixAPIOBResponseHandler responder, String reqArgs)
			{
				final TapTelegraph_sendTap_reqArg arg = new TapTelegraph_sendTap_reqArg(reqArgs);
				if (answer(responder, arg.isCorrupt()))
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							TapData tap = arg.getTapData();
							// Taking the sender's Y and speed restarts the local copy from the
							// point where it tapped; this turns opponentPlaying on even without an
							// earlier startGame.
							opponentPlaying = true;
							opponentY = tap.getPlayerY();
							opponentDeltaY = tap.getDeltaY();
							opponentScore = tap.getScore();
						}
					});
			}
		}, "sendTap");
		api.registerReqReceiver(new GalritixAPIRequestReceiver()
		{
			@Override
			public void incomingRequest(GalritixAPIOBResponseHandler responder, String reqArgs)
			{
				final TapTelegraph_gameOver_reqArg arg = new TapTelegraph_gameOver_reqArg(reqArgs);
				if (answer(responder, arg.isCorrupt()))
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							opponentPlaying = false;
							opponentScore = arg.getGameOverData().getScore();
							// The frame loop may already have stopped, and frame is what normally
							// invalidates, so this redraw is needed to show the final score.
							Controller.this.view.invalidate();
						}
					});
			}
		}, "gameOver");
	}

	private SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Each request gets one reply: remotePayloadError for corrupt arguments, otherwise an empty
	 * payload. The result tells the caller whether to act.
	 */
	private static boolean answer(GalritixAPIOBResponseHandler responder, boolean corrupt)
	{
		if (corrupt)
			responder.remotePayloadError();
		else
			responder.send("");
		return !corrupt;
	}

	private String opponent()
	{
		return opponentField.getText().toString().trim();
	}

	/**
	 * Nothing is sent while the opponent field is blank, so the game then plays alone; replies are
	 * only logged through logResponse.
	 */
	private void send(String method, StringBuffer payload)
	{
		if (opponent().length() > 0)
			GalritixAPI.getInstance().sendRequest(logResponse, null, opponent(), method, payload.toString());
	}

	/**
	 * Starts a new game when none runs, and lifts the player when one does.
	 */
	public void tap()
	{
		if (!running)
		{
			// nextInt(MAX_VALUE - 1) gives 0 to MAX_VALUE - 2, so the seed runs from 1 to
			// MAX_VALUE - 1 and is never 0.
			int seed = new java.util.Random().nextInt(Integer.MAX_VALUE - 1) + 1;
			// startGame runs first, so the PlayerInfo below carries the gameId and gameSeed that
			// it stored.
			startGame(UUID.randomUUID().toString(), seed);

			PlayerInfo info = new PlayerInfo();
			info.setGalritixId(PlayfieldActivity.getGalritixId(context));
			info.setName(Build.MODEL);
			info.setHiScore(hiScore);
			info.setGameId(gameId);
			info.setGameSeed(gameSeed);
			try
			{
				info.setAppVer(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				info.setAppVer(0);
			}
			info.setOs("Android " + Build.VERSION.RELEASE);
			TapTelegraph_startGame_reqArg arg = new TapTelegraph_startGame_reqArg();
			arg.setPlayerInfo(info);
			send("startGame", arg.serialise());
		}
		else
		{
			// The speed is set before the tap data is built, so the opponent gets deltaY -24 and
			// the current playerY to replay the lift.
			deltaY = TAP_DELTA_Y;
			TapData tap = new TapData();
			tap.setGameId(gameId);
			tap.setScreenOffset(screenOffset);
			tap.setPlayerY((int) playerY);
			tap.setDeltaY((int) deltaY);
			tap.setIndex(tapIndex++);
			tap.setScore(score);
			TapTelegraph_sendTap_reqArg arg = new TapTelegraph_sendTap_reqArg();
			arg.setTapData(tap);
			send("sendTap", arg.serialise());
		}
	}

	void startGame(String id, int seed)
	{
		// Width is 0 before layout, and the previous scales are then kept.
		if (view.getWidth() > 0)
		{
			xScale = view.getWidth() / (float) BASE_WIDTH;
			yScale = view.getHeight() / (float) BASE_HEIGHT;
		}
		gameId = id;
		gameSeed = seed;
		// This is the unqualified Random, not java.util.Random. A received startGame passes the
		// sender's seed here unchanged, so both sides seed it with the same value.
		Random.seed(seed);
		hurdles.clear();
		// This creates hurdles at base x 900 and 1350; the next one, 1800, is past the limit of
		// 720 + 2×450 = 1620.
		for (int x = FIRST_HURDLE_X; x < BASE_WIDTH + 2 * HURDLE_SPACING; x += HURDLE_SPACING)
			hurdles.add(new Hurdle(this, x));
		screenOffset = 0;
		playerY = BASE_HEIGHT / 2;
		deltaY = 0;
		tapIndex = 0;
		score = 0;
		opponentPlaying = opponent().length() > 0;
		opponentY = playerY;
		opponentDeltaY = 0;
		opponentScore = opponentPlaying ? 0 : -1;
		running = true;
		DBG.write("Game '" + gameId + "' started with seed " + gameSeed);
		// Removing any queued frame first keeps a single frame loop, even when a startGame arrives
		// during a game.
		handler.removeCallbacks(frameTask);
		handler.post(frameTask);
	}

	/**
	 * One step of the game: moves everything on, scores passed hurdles and ends the game on a
	 * collision or when the player leaves the playfield.
	 */
	void frame()
	{
		if (!running)
			return;
		deltaY += GRAVITY;
		playerY += deltaY;
		if (opponentPlaying)
		{
			opponentDeltaY += GRAVITY;
			opponentY += opponentDeltaY;
		}
		screenOffset += SPEED;

		// Leaving the top or bottom of the playfield is a hit, tested in base units.
		boolean hit = playerY < 0 || playerY + PLAYER_SIZE > BASE_HEIGHT;
		for (Hurdle h : hurdles)
		{
			// Hurdle x is in view pixels, so the step is SPEED scaled and truncated: with xScale
			// 1.4 a hurdle moves 11 pixels, about 7.9 base units. left converts x back to base
			// units.
			h.x -= (int) (SPEED * xScale);
			float left = h.x / xScale;
			// A hurdle scores once, when its right edge passes the player's left edge at PLAYER_X;
			// cleared stops it counting again.
			if (!h.cleared && left + HURDLE_WIDTH < PLAYER_X)
			{
				h.cleared = true;
				score++;
			}
			boolean across = PLAYER_X + PLAYER_SIZE > left && PLAYER_X < left + HURDLE_WIDTH;
			// The opening lies between y2, the bottom of the upper block, and y1, the top of the
			// lower one, both in view pixels, so the player's edges are scaled first.
			if (across && (playerY * yScale < h.y2 || (playerY + PLAYER_SIZE) * yScale > h.y1))
				hit = true;
		}
		Hurdle first = hurdles.get(0);
		// At most one hurdle is replaced per frame: once the front one's right edge is left of 0,
		// it is removed and a new one goes HURDLE_SPACING base units after the last.
		if ((first.x / xScale) + HURDLE_WIDTH < 0)
		{
			hurdles.remove(0);
			Hurdle last = hurdles.get(hurdles.size() - 1);
			hurdles.add(new Hurdle(this, (int) (last.x / xScale) + HURDLE_SPACING));
		}

		// After a hit nothing is reposted, so the loop stops, yet the view is still invalidated to
		// draw the final position.
		if (hit)
			gameOver();
		else
			handler.postDelayed(frameTask, FRAME_MS);
		view.invalidate();
	}

	void gameOver()
	{
		running = false;
		DBG.write("Game '" + gameId + "' over with score " + score);
		if (score > hiScore)
		{
			hiScore = score;
			prefs().edit().putInt("HI_SCORE", hiScore).commit();
		}
		GameOverData data = new GameOverData();
		data.setGameId(gameId);
		data.setScore(score);
		TapTelegraph_gameOver_reqArg arg = new TapTelegraph_gameOver_reqArg();
		arg.setGameOverData(data);
		send("gameOver", arg.serialise());
	}

	@Override
	public void onDraw(CanvasView cv, Canvas canvas)
	{
		canvas.drawColor(Color.rgb(135, 206, 235));
		paint.setColor(Color.rgb(34, 139, 34));
		for (Hurdle h : hurdles)
		{
			// A hurdle's x, y1 and y2 are drawn as view pixels; only its width is scaled here.
			float right = h.x + HURDLE_WIDTH * xScale;
			canvas.drawRect(h.x, 0, right, h.y2, paint);
			canvas.drawRect(h.x, h.y1, right, cv.getHeight(), paint);
		}
		if (opponentPlaying)
		{
			paint.setColor(Color.rgb(30, 60, 200));
			canvas.drawRect(PLAYER_X * xScale, opponentY * yScale, (PLAYER_X + PLAYER_SIZE) * xScale,
					(opponentY + PLAYER_SIZE) * yScale, paint);
		}
		paint.setColor(Color.rgb(255, 200, 0));
		canvas.drawRect(PLAYER_X * xScale, playerY * yScale, (PLAYER_X + PLAYER_SIZE) * xScale,
				(playerY + PLAYER_SIZE) * yScale, paint);

		paint.setColor(Color.BLACK);
		paint.setTextSize(48 * yScale);
		canvas.drawText("Score " + score + "  Best " + hiScore, 20 * xScale, 60 * yScale, paint);
		if (opponentScore >= 0)
			canvas.drawText("Opponent " + opponentScore, 20 * xScale, 120 * yScale, paint);
	}
}
