package com.zendabex.models;

import java.util.HashMap;

/**
 * A building's floors keyed by their z-index as a decimal string, e.g. "0" or "-1".
 */
public class FloorCollection extends HashMap<String, Floor> {
	private static final long serialVersionUID = 1L;
}
