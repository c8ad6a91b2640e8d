package com.melviza.common.appstate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the app's connection state in the default SharedPreferences. Changes are made between
 * beginEdit and commit.
 */
public final class AppState {
	private Context context;
	private SharedPreferences.Editor editor;
	
	public AppState(Context context) {
		this.context = context;
	}

	public void beginEdit() {
		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	}

	public void setState(int state) {
		editor.putInt("__APPSTATE__", state);
	}

	public void commit() {
		editor.commit();
		editor = null;
	}
}
