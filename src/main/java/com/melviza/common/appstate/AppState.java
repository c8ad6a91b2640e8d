package com.melviza.common.appstate;

import android.content.Context;

/**
 * Holds only the context it was created with.
 */
public final class AppState {
	private Context context;
	
	public AppState(Context context) {
		this.context = context;
	}
}
