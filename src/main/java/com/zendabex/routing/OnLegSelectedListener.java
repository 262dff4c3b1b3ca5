/*
 * Callback that takes the index of a selected route leg.
 */
package com.zendabex.routing;

public interface OnLegSelectedListener {
	void onLegSelected(int legIndex);
}
