/*
 * Forwards push message requests to a single loader made in the constructor and reuses it for
 * every call. The listener is stored and passed to that loader at once, so results arrive there
 * rather than as return values.
 */
package com.zendabex.data;

import com.zendabex.data.loader.MPPushMessageAsyncLoader;

import java.util.Locale;

public class MPPushMessageProvider implements PushMessageProvider {
	
	private MPPushMessageAsyncLoader loader;
	private OnPushMessageReadyListener PushMessageReadyListener;

	public MPPushMessageProvider() {
		loader = new MPPushMessageAsyncLoader();
	}
	
	@Override
	public void getPushMessageAsync(String clientId, Locale language) {
		loader.getPushMessageAsync(clientId, language);
	}

	@Override
	public void setOnPushMessageReadyListener(
			OnPushMessageReadyListener listener) {
		this.PushMessageReadyListener = listener;
		loader.setOnPushMessageReadyListener(this.PushMessageReadyListener);
		
	}
}
