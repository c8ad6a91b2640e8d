package io.galritix.apiimpl.android;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melviza.common.DebugLog;

/**
 * This {@code IntentService} does the actual handling of the GCM
 * message. {@code GalritixGCMBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for this service while the
 * service does its work. 
 */
public class GalritixGCMIntentService extends IntentService {

    public GalritixGCMIntentService() {
        // The name given here labels the worker thread on which onHandleIntent runs, one intent at
        // a time.
        super("GalritixGCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        DebugLog.log("GCM", "****************************************");
        DebugLog.log("GCM", "onHandleIntent() called");
        DebugLog.log("GCM", "****************************************");

        // An intent with no extras signals no push, but the wake lock is still released below.
        if (extras != null && !extras.isEmpty()) {
            // Only regular GCM messages signal a push; other message types are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                DebugLog.log("GCM", "*******************************");
                DebugLog.log("GCM", "*******************************");
                DebugLog.log("GCM", "Received a Push Notification");
                // The payload is not read here. A push only tells the service that something is
                // waiting.
                GalritixService.pushReceived();
                DebugLog.log("GCM", "*******************************");
                DebugLog.log("GCM", "*******************************");
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GalritixGCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
