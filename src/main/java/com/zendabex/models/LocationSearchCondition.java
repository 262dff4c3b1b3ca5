/*
 * Decides whether a location's name contains a search filter. A location with no name never
 * qualifies, and a null filter is searched as the text "null".
 */
package com.zendabex.models;

import java.util.regex.Pattern;

public class LocationSearchCondition {
	public boolean qualify(String filter, Location location) {
		String name = location.getName();
		if (name == null) {
			return false;
		}

		// filter is matched literally, case-insensitive
		return name.matches("(?i:.*" + Pattern.quote(String.valueOf(filter)) + ".*)");
	}
}
