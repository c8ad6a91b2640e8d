/*
 * Sets up the single game screen. It starts GalritixService, shows this device's ID, builds a
 * Controller over the canvas and the opponent field, and passes touches to Controller.tap.
 */
package io.galritix.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

/**
 * The launcher activity: starts the app's GalritixService and shows the playfield, this device's
 * Galritix ID and the opponent's.
 */
public class PlayfieldActivity extends Activity
{
	private static final String ID_KEY = "GALRITIX_ID";

	Controller controller;

	/**
	 * Made once at random and kept in the default SharedPreferences.
	 */
	public static String getGalritixId(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String id = prefs.getString(ID_KEY, null);
		if (id == null)
		{
			// The ID is the first 8 characters of a random UUID. commit stores it at once, so
			// later calls, Controller's among them, return the same ID.
			id = UUID.randomUUID().toString().substring(0, 8);
			prefs.edit().putString(ID_KEY, id).commit();
		}
		return id;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startService(new Intent(this, GalritixService.class));
		setContentView(R.layout.playfield);

		((TextView) findViewById(R.id.my_id)).setText(getString(R.string.my_id, getGalritixId(this)));
		CanvasView canvasView = (CanvasView) findViewById(R.id.canvas);
		controller = new Controller(this, canvasView, (EditText) findViewById(R.id.opponent_id));
		canvasView.setUser(controller);
		canvasView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Only the press counts, so one touch is one tap; returning true consumes the rest
				// of the gesture.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					controller.tap();
				return true;
			}
		});
	}
}
