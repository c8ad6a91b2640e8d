/*
 * Static debug logger. While enabled, each message goes to the sink if one is set and not
 * suspended, and otherwise to the Android log when useAndroidLog is set. In every case the message
 * is also split into LogRecords and stored in a 1000-slot ring buffer. isTestDevice caches the
 * Wi-Fi MAC address as 12 hex digits in the default preferences. It matches that address against a
 * fixed list, or the version name against one value, and switches on Android logging when either
 * matches.
 */
package com.melviza.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melviza.common.logging.LogRecord;

public final class DebugLog {
	private static boolean enabled = true;
	private static boolean useAndroidLog;
	private static DataLog dataLog = null;
	private static LogSink sink = null;

	private static Object bufferLock = new Object();
	private static LogRecord[] buffer = new LogRecord[1000];
	private static int bufferIndex = 0;

	private static final String[] testDeviceMacs = { 
		"3085a94b7fcb", 
		"10683ffa755a", 
		"08d42b157500",
		"1887968af82e",
		"188796851f5b",
		"00237694ce5f",
		"e899c4925677",
		"3085a9528555",
		"38aa3cc4ac41",
		"847a887a048d",
		"847a887a09fb",
		"78d6f0341d7e",
		"bcf5acf7307e",
		"40f308134fbf",
		"78d6f0341e79",
		"78d6f0341d7e",
		"f8e079a833bc",
	};

	private static DebugLog instance = null;

	public static void log(String logString) {
		logWithDefaultTag("OMN", logString);
	}

	public static void log(String tag, String logString) {
		logWithDefaultTag(tag, logString);
	}

	public static void logWithDefaultTag(String tag, String logString) {
		if (!enabled)
			return;

		if (sink != null && !sink.isSuspended()) {
			sink.write(tag, logString);
		} else if (useAndroidLog) {
			Log.i(tag, logString);
		}

		// One message can yield several records, and each takes its own slot.
		LogRecord[] record = LogRecord.split(tag, logString);
		synchronized (bufferLock) {
			for (int i = 0; i < record.length; i++) {
				buffer[bufferIndex++] = record[i];
				// Wraps around, so index 999 is followed by 0 and the oldest records are
				// overwritten.
				if (bufferIndex == buffer.length) {
					bufferIndex = 0;
				}
			}
		}
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isTestDevice(Context context) {
		String key = "__MACADDR__";
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String macAddr = prefs.getString(key, "");
		// The cached value is read again when it is empty, contains a colon, or is not exactly 12
		// characters long.
		if (macAddr.length() == 0 || macAddr.indexOf(':') != -1
				|| macAddr.length() != 12) {
			// Read the MAC address once and cache it
			String wifiMacAddr = "";
			WifiInfo info = null;
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				info = wm.getConnectionInfo();
				if (info != null) {
					wifiMacAddr = info.getMacAddress();
				}
			}
			// This fallback is never written to preferences, so the next call tries to read the
			// address again.
			if (wifiMacAddr == null || wifiMacAddr.length() == 0) {
				macAddr = "000000000000";
			} else {
				wifiMacAddr = wifiMacAddr.toUpperCase();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < wifiMacAddr.length(); i++) {
					char c = wifiMacAddr.charAt(i);
					// Keeps only hex digits after uppercasing, so "aa:bb:cc:dd:ee:ff" becomes
					// "AABBCCDDEEFF".
					if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')) {
						sb.append(c);
					}
				}
				macAddr = sb.toString();
				SharedPreferences.Editor e = prefs.edit();
				e.putString(key, macAddr);
				e.commit();
			}
		}

		for (int i = 0; i < testDeviceMacs.length; i++) {
			// The comparison ignores case, so the uppercase cached value matches the lowercase
			// entries.
			if (macAddr.compareToIgnoreCase(testDeviceMacs[i]) == 0) {
				useAndroidLog = true;
				return true;
			}
		}

		String versionName = AppInfo.getVersionName(context);
		// Exact string match on the version name.
		if (versionName.compareTo("9.99.99") == 0) {
			useAndroidLog = true;
			return true;
		}
		
		return false;
	}
}
