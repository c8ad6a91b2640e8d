/*
 * Forwards each received broadcast to the service component named in the constructor. It redirects
 * the intent to that component and starts the service while holding a wake lock, which the intent
 * service releases with completeWakefulIntent.
 */
package io.galritix.apiimpl.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.melviza.common.DebugLog;

public class GalritixGCMBroadcastReceiver extends WakefulBroadcastReceiver {
    /**
     * The "UNSET" defaults are always replaced by the constructor.
     */
    private String packageName = "UNSET";
    private String className = "UNSET";

    public GalritixGCMBroadcastReceiver(String inPackageName, String inClassName) {
        packageName = inPackageName;
        className = inClassName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.log("BCAST", "onReceive() in broadcast receiver " + packageName + "/" + className);

        // Explicitly target the configured service component.
        ComponentName comp = new ComponentName(packageName, className);
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Reports success to the sender of an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
