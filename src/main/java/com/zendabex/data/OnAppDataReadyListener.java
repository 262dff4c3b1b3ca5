package com.zendabex.data;

import com.zendabex.models.AppData;

/**
 * Receives the app data, or null when it could not be parsed.
 */
public interface OnAppDataReadyListener {
	public void onAppDataReady(AppData data);
}
