/*
 * Logging helpers that route every message to Android's info log, using the FLAPPY tag when none
 * is given.
 */
package io.galritix.example;

import android.util.Log;

public class DBG
{
	public static void write(String TAG, String msg)
	{
		Log.i(TAG, msg);
	}

	public static void write1(String TAG, String msg)
	{
		write(TAG, msg);
	}

	public static void write(String msg)
	{
		write("FLAPPY", msg);
	}
}
