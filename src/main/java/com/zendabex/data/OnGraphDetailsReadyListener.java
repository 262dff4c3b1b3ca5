/*
 * Callback that receives graph details once they are loaded.
 */
package com.zendabex.data;

import com.zendabex.models.GraphDetail;

public interface OnGraphDetailsReadyListener {
	public void onGraphDetailsReady(GraphDetail data);
}
