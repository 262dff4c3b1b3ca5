package com.zendabex.data;

/**
 * Results are not returned; they reach the listener set with setOnAppDataReadyListener.
 */
public interface AppDataProvider {
	public void setOnAppDataReadyListener(OnAppDataReadyListener callback);
	public void getAppDataAsync(String siteName);
}
