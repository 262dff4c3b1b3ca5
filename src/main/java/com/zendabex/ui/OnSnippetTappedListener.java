package com.zendabex.ui;

import com.zendabex.models.Location;

/**
 * Called with the location an InfoSnippetView shows when the snippet is tapped.
 */
public interface OnSnippetTappedListener {
	void onSnippetTapped(Location location);
}
