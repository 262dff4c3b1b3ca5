package com.zendabex.models;

import java.util.HashMap;

/**
 * One entry of a location's opening hours, kept as Gson reads it.
 */
public class OpeningHours extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
