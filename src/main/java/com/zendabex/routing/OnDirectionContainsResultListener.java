/*
 * Callback receiving the parsed contains response, or null when the request failed.
 */
package com.zendabex.routing;

public interface OnDirectionContainsResultListener {
	void onContainsResult(String[] result);
}
