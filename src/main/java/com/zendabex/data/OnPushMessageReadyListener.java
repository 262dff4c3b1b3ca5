/*
 * Callback that receives the push message collection a loader produced.
 */
package com.zendabex.data;

import com.zendabex.models.PushMessageCollection;

public interface OnPushMessageReadyListener {
	public void onPushMessageReady(PushMessageCollection data);
}
