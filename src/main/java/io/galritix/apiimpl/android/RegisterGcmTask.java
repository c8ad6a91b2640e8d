package io.galritix.apiimpl.android;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import com.melviza.common.DebugLog;

import java.io.IOException;

final class RegisterGcmTask extends AsyncTask {
    RegisterGcmTask(GalritixService galritixService) {
        this.service = galritixService;
    }

    /**
     * An IOException gives null, which leaves the stored id as it is.
     */
    private String register() {
        String gcmRegId = "";

        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(service);
            // Reads the project number at run time, so the latest stored value is used.
            gcmRegId = gcm.register(GalritixService.googleProjectNumber);
            DebugLog.logWithDefaultTag("CSVC", "Device registered, registration ID=" + gcmRegId );
        } catch (IOException e) {
            gcmRegId = null;
        }

        return gcmRegId;
    }

    protected final Object doInBackground(Object[] params) {
        return register();
    }

    /**
     * Runs on the main thread. Any result that differs from the current id is stored and fires a
     * config change; a failed registration gives null and changes nothing.
     */
    protected final void onPostExecute(Object result) {
        String regId = (String) result;
        if (regId != null && service.gcmRegId.compareTo(regId) != 0) {
            service.gcmRegId = regId;
            service.pcsm.fireConfigModified();
        }
        DebugLog.logWithDefaultTag("CSVC", "Registered as: '" + regId + "'");
    }

    final GalritixService service;
}
