/*
 * Passes this app's package name and intent service class name to the library receiver's
 * constructor.
 */
package io.galritix.example;

public class GalritixGCMBroadcastReceiver extends io.galritix.apiimpl.android.GalritixGCMBroadcastReceiver
{
	public GalritixGCMBroadcastReceiver()
	{
		super("io.galritix.example", "io.galritix.example.GalritixGCMIntentService");
	}
}
