/*
 * Android service that owns the cloud link. onCreate installs the API implementation; the first
 * onStartCommand builds the selector thread and the comms state machine and starts it. The state
 * machine calls connect, disconnectCloud and attachConnection, while CloudConn and its listener
 * report back through reportConnectFailed and reportDisconnected. Static methods reach the running
 * service through instance and forward credential changes and push receipts to the state machine
 * as events.
 */
package io.galritix.apiimpl.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.melviza.common.DebugLog;
import com.melviza.common.appstate.AppState;
import com.melviza.common.comms.SelectorThread;
import com.zalmerix.galritix.api.GalritixAPI;

public class GalritixService extends Service {
    /**
     * Set by the first onStartCommand and cleared in onDestroy; static methods do nothing but log
     * while it is null.
     */
    private static GalritixService instance;
    /**
     * While empty, setGoogleProjectNumber starts no GCM registration.
     */
    static String googleProjectNumber = "";

    public SelectorThread socketManager;
    public Context context;
    protected GalritixCommsStateMachine pcsm;
    private AppState appState;
    private String transportName;
    private CloudConn cloudConn;

    /**
     * Binder given to clients
     */
    private final IBinder binder = new LocalBinder(this);
    private long startTime;
    private Object lock = new Object();
    /**
     * Guards the one-time setup in onStartCommand and the teardown in onDestroy.
     */
    private boolean started = false;
    private String startReason;
    private String appVersion;
    private String startupNote = "";
    /**
     * Numbers each CloudConn; the first gets 1, the next 2, and so on.
     */
    private int connCounter = 1;

    protected GalritixAPIAndroidImpl apiImpl;
    protected Handler svcHandler = new Handler();

    /**
     * Null until setCredentials runs; CredentialsCheckAction will not connect while any of the
     * three is null.
     */
    protected String devKey = null;
    protected String appKey = null;
    protected String instId = null;
    /**
     * Empty until RegisterGcmTask stores an id; RegisterCallback sends it as push_id.
     */
    protected String gcmRegId = "";

    protected static String getGoogleProjectNumber() {
        return googleProjectNumber;
    }

    public static GalritixService getInstance() {
        return instance;
    }

    /**
     * Does nothing before the service has started and built its state machine.
     */
    public static void pushReceived()
    {
        GalritixService sv = getInstance();

        if (sv != null && sv.pcsm != null) {
            sv.pcsm.firePushReceived();
        }
    }

    public static void setCredentials(
            String devKey,
            String appKey,
            String instId) {
        // The developer and application keys are secrets and are not logged
        DebugLog.logWithDefaultTag("CSVC", "setCredentials for '" + instId + "'");
        // Credentials given before the service starts are not stored anywhere, only logged.
        if (instance != null) {
            instance.devKey = devKey;
            instance.appKey = appKey;
            instance.instId = instId;
            instance.pcsm.fireConfigModified();
        } else {
            DebugLog.logWithDefaultTag("CSVC", "Zoikes, no instance");
        }
    }

    protected static void setGoogleProjectNumber(String gp) {
        googleProjectNumber = gp;
        GalritixService sv = getInstance();

        // Registration runs only with a running service and a non-empty project number.
        if (sv != null && googleProjectNumber.length() > 0) {
            new RegisterGcmTask(sv).execute(null, null, null);
        }
    }

    /**
     * Replaces any earlier conn. Detaching it first means its close is not reported to the state
     * machine as a disconnect.
     */
    final void connect() {
        if (cloudConn != null) {
            DebugLog.logWithDefaultTag("CSVC", "Silently disconnecting existing connection");
            // De-reference its callbacks
            cloudConn.detach();
            cloudConn.disconnect();
        }

        // Post-increment, so this conn takes the current number and the counter moves on.
        cloudConn = new CloudConn(this, socketManager, connCounter++);
        DebugLog.logWithDefaultTag("CSVC", "Go with connect");
        cloudConn.connect();
        DebugLog.logWithDefaultTag("CSVC", "Connect away");
    }

    final void disconnectCloud() {
        if (cloudConn != null) {
            DebugLog.logWithDefaultTag("CSVC", "Disconnecting existing connection");
            cloudConn.disconnect();
        }
    }

    final void attachConnection() {
        pcsm.attachConnection(cloudConn);
    }

    final void reportConnectFailed() {
        pcsm.fireFailedToConnect();
    }

    final void reportDisconnected() {
        pcsm.fireDisconnected();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed in onCreate, before any start command builds the state machine.
        apiImpl = new GalritixAPIAndroidImpl(this);
        GalritixAPI.setAPIImpl(apiImpl);

        transportName = "crackle";
        DebugLog.isTestDevice(this);
        DebugLog.logWithDefaultTag("CSVC", "GalritixService.onCreate() called");
        appState = new AppState(this);
        DebugLog.logWithDefaultTag("CSVC", "GalritixService.onCreate() complete");
    }

    /**
     * Clearing instance and started makes the next onStartCommand run full setup again. A started
     * service stops the state machine's timer, closes its connection without a report to the
     * state machine, and ends its selector thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.logWithDefaultTag("CSVC", "GalritixService.onDestroy() called");
        // Teardown runs only if onStartCommand completed setup; the static instance is cleared
        // either way.
        if (started) {
            pcsm.clearTimer();
            if (cloudConn != null) {
                cloudConn.detach();
                cloudConn.disconnect();
            }
            socketManager.shutdown();
        }
        instance = null;
        started = false;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        DebugLog.logWithDefaultTag("CSVC", "GalritixService.onRebind()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int retval;
        DebugLog.logWithDefaultTag("CSVC", "GalritixService.onStartCommand() called");
        super.onStartCommand(intent, flags, startId);
        // Every path returns START_STICKY.
        retval = START_STICKY;

        String act;
        if (intent != null) {
            act = intent.getAction();
        } else
            act = "NULL-INTENT";

        DebugLog.logWithDefaultTag("CSVC", "onStartCommand() action: '" + act + "'");

        String reason = "onStartCommand(" + act + ")";

        // Setup runs once per started lifetime; later calls only log.
        if (!started) {
            // A non-null instance here belongs to an earlier service object, which this one
            // replaces.
            if (instance != null) {
                DebugLog.logWithDefaultTag("CSVC", "************************************");
                DebugLog.logWithDefaultTag("CSVC", "************************************");
                DebugLog.logWithDefaultTag("CSVC", " ZOIKES, New Instance of Service");
                DebugLog.logWithDefaultTag("CSVC", "************************************");
                DebugLog.logWithDefaultTag("CSVC", "************************************");
            }
            instance = this;
            startReason = reason;
            startTime = System.currentTimeMillis();
            context = getBaseContext();
            Notification notification = new Notification(0, "Galritix Service is starting", System.currentTimeMillis());

            Intent notificationIntent = new Intent();

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.setLatestEventInfo(this, "Galritix", "Galritix service is running in Foreground", pendingIntent);

            getSystemService(Context.WIFI_SERVICE);

            socketManager = new SelectorThread();
            pcsm = new GalritixCommsStateMachine(this);

            DebugLog.logWithDefaultTag("CSVC", reason + " Not started, lets start it");

            started = true;
            PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            try {
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException nnfe) {
                // Fallback version text when the package lookup fails.
                appVersion = "0.XX";
            }

            // Started last, after the selector thread and version are in place.
            pcsm.start();
        } else {
            DebugLog.logWithDefaultTag("CSVC", " Service is already started, nothing to do");
        }
        DebugLog.logWithDefaultTag("CSVC", "GalritixService.onStartCommand() complete");
        return retval;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        DebugLog.logWithDefaultTag("CSVC", "GalritixService.onUnbind()");
        // Returning true makes Android call onRebind for later binds.
        return true;
    }

    /**
     * Holds the service for clients that bind within the same process.
     */
    public static class LocalBinder extends Binder {
        final GalritixService service;

        public LocalBinder(GalritixService service) {
            this.service = service;
        }
    }
}
