package com.zendabex.models;

/**
 * Icons an IconView can show. Each value is the glyph the view draws.
 */
public class IconType {
	public static final String backward = "\u2190";
	public static final String arrow_up = "\u2191";
	public static final String arrow_left = "\u21B0";
	public static final String arrow_right = "\u21B1";
	public static final String level_up = "\u21E7";
	public static final String level_down = "\u21E9";
	public static final String flag_checkered = "\u2691";
}
