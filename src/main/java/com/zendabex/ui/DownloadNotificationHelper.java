package com.zendabex.ui;

import android.app.Activity;

/**
 * Ties the SDK's download notice to an activity (MapControl.useDownloadNotification); the app
 * never calls that, so nothing is shown.
 */
public class DownloadNotificationHelper {
	private Activity activity;

	public DownloadNotificationHelper() {
	}

	public void setupDownloadNotification(Activity activity) {
		this.activity = activity;
	}
}
