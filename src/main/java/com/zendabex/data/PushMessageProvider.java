/*
 * Contract for loading push messages asynchronously; results arrive only through the registered
 * listener.
 */
package com.zendabex.data;

import java.util.Locale;

public interface PushMessageProvider {
	public void getPushMessageAsync(String clientId, Locale language);
	public void setOnPushMessageReadyListener(OnPushMessageReadyListener listener);

}
