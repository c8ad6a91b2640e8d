package com.melviza.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the running app package.
 */
public final class AppInfo {
	/**
	 * The versionName of the app's package, or "" when it can't be read.
	 */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return (name == null) ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
