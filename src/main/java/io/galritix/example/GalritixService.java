/*
 * Android service that, each time it is started, first runs the library service's own start
 * handling, then registers with the Galritix API using the fixed keys and an ID obtained from
 * PlayfieldActivity. Registration outcomes arrive through an anonymous handler and are only logged
 * under the SVC tag.
 */
package io.galritix.example;

import android.content.Intent;

import com.zalmerix.galritix.api.GalritixAPI;
import com.zalmerix.galritix.api.GalritixAPIHandler;

import io.galritix.example.gen.GalritixKeys;

public class GalritixService extends io.galritix.apiimpl.android.GalritixService
{
    private static GalritixService theInstance = null;

    private static void DBG(String s)
    {
        DBG.write("SVC", s);
    }

    /**
     * Uses the keys from GalritixKeys; success or failure is only logged and nothing here retries.
     */
    public void registerGalritix(String galritixID)
    {
        String dev_key = GalritixKeys.DEV_KEY;
        String app_key = GalritixKeys.APP_KEY;

        GalritixAPI.getInstance().register(dev_key, app_key, galritixID, new GalritixAPIHandler()
            {
                @Override
                public void registerSuccess()
                {
                    DBG("Galritix registration Success");
                }

                @Override
                public void registerFailure()
                {
                    DBG("Galritix registration Failure");
                }
            });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        DBG("onStartCommand() called");
        super.onStartCommand(intent, flags, startId);
        DBG("onStartCommand() complete");

        // The ID comes from PlayfieldActivity with this service as the context, so registration
        // uses the same ID the activity reports.
        String ID = PlayfieldActivity.getGalritixId(this);
        registerGalritix(ID);
        DBG("Registering with Galritix as '" + ID + "'");

        // START_STICKY asks Android to recreate the service after it is killed, which runs
        // registration again.
        return START_STICKY;
    }
}
