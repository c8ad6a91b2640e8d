/*
 * Robolectric tests for DebugLog's test-device check and its Android-log output, for
 * LogRecord.split, and for DataLog's per-line output. The MAC address and versionName are set
 * through shadows.
 */
package com.melviza.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.melviza.common.logging.LogRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

/** DebugLog, LogRecord and DataLog. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the MAC that WifiManager's connection info reports.
     */
    static void wifiMac(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setMacAddress(mac);
        Shadows.shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    static void versionName(String name) {
        // Writes straight into the package info that PackageManager returns for this app.
        Shadows.shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = name;
    }

    @Test
    public void aListedMacAddressMarksATestDeviceAndSwitchesToTheAndroidLog() {
        versionName("1.0");
        wifiMac("30:85:a9:4b:7f:cb");
        // Either this MAC or the versionName 9.99.99 makes a test device; here it is the MAC,
        // since the version is 1.0.
        assertTrue(DebugLog.isTestDevice(app()));
        DebugLog.log("TAG", "hello");
        assertEquals("hello", ShadowLog.getLogsForTag("TAG").get(0).msg);
    }

    @Test
    public void theVersionName99999MarksATestDeviceAndOtherDevicesAreNot() {
        versionName("1.0");
        wifiMac("02:00:00:00:00:01");
        assertFalse(DebugLog.isTestDevice(app()));
        versionName("9.99.99");
        assertTrue(DebugLog.isTestDevice(app()));
    }

    @Test
    public void logRecordSplitKeepsOneRecordPerNonBlankLine() {
        // Blank and whitespace-only lines are dropped, a trailing newline adds no record, and a
        // null tag is accepted.
        assertEquals(2, LogRecord.split("net", "a\n\n  \nb").length);
        assertEquals(1, LogRecord.split("net", "done\n").length);
        assertEquals(0, LogRecord.split("net", "").length);
        assertEquals(0, LogRecord.split(null, " \n").length);
    }

    @Test
    public void dataLogLogsEachNonBlankLineOfAValue() {
        versionName("9.99.99");
        DebugLog.isTestDevice(app());
        // Each non-blank line becomes its own DATALOG entry, prefixed with the key and trimmed, so
        // ' b' is logged as 'Action: b'.
        DataLog.log("Action", "a\n\n b");
        assertEquals(2, ShadowLog.getLogsForTag("DATALOG").size());
        assertEquals("Action: a", ShadowLog.getLogsForTag("DATALOG").get(0).msg);
        assertEquals("Action: b", ShadowLog.getLogsForTag("DATALOG").get(1).msg);
    }
}
